package eu.bratavex.dhp.orcidpropagation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.bratavex.dhp.schema.oaf.Result;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Runs the job as its command line does, on Spark in local mode, over the graph of
 * src/test/resources/graph and the delta of src/test/resources/delta.
 */
public class SparkCoautorshipPropagationJobTest {

	private static final String GRAPH = new File("src/test/resources/graph").getAbsolutePath();
	private static final String DELTA = new File("src/test/resources/delta").getAbsolutePath();

	@TempDir
	static Path tmp;

	private static SparkSession spark;
	private static String workingDir;
	private static Map<String, String> propagated;

	@BeforeAll
	static void runOverTheGraph() {
		spark = SparkSession
			.builder()
			.master("local[2]")
			.config("spark.sql.shuffle.partitions", "2")
			.config("spark.ui.enabled", "false")
			.getOrCreate();
		workingDir = tmp.resolve("w").toString();
		assertEquals(0, run("t", workingDir));
		propagated = propagated("t");
	}

	@AfterAll
	static void stop() {
		spark.stop();
	}

	@Test
	void propagatesAnOrcidAsPendingPidAndWritesTheViews() {
		assertEquals(pid("orcB"), propagated.get("t1:1"));
		File[] parts = tmp.resolve("t/publication").toFile().listFiles((d, n) -> n.startsWith("part-"));
		assertTrue(parts.length > 0 && Arrays.stream(parts).allMatch(f -> f.getName().endsWith(".json.gz")));
		List<String> written = ids("t");
		assertFalse(written.contains("e1") || written.contains("x1"), written.toString());
		for (String view : new String[] { "coauthors", "coauthorsUnknown", "coauthorsMatches/resulttype=publication" }) {
			assertTrue(new File(workingDir, view).list((d, n) -> n.startsWith("part-")).length > 0, view);
		}
	}

	/**
	 * t1 and t3 (a dataset) are named differently from the evidence; t2 has a homonym with one
	 * co-authorship, t3 one with five; t4 has a candidate with twice the shared co-authors of the
	 * other, t5 does not; t6 has two authors proposed the same ORCID; t7 holds it already; t8 shares
	 * a rank; t9's evidence is deleted by inference or invisible; t10 and t11 (software) have one
	 * plain candidate, t11's from evidence that the delta marks deleted.
	 */
	@Test
	void appliesTheRulesOfTheAssignment() {
		Map<String, String> expected = new TreeMap<>(Map
			.of("t1:1", pid("orcB"), "t3:1", pid("orcC2"), "t4:1", pid("orcE1"), "t10:1", pid("orcH"), "t11:2", pid("orcI")));
		assertEquals(expected, propagated);
	}

	@Test
	void deltaOverridesTheGraphAndIsCarriedIntoTheTarget() {
		assertEquals(0, run("delta", tmp.resolve("wd").toString(), "--deltaPath", DELTA));

		Map<String, String> propagatedWithDelta = propagated("delta");
		assertEquals(pid("orcH2"), propagatedWithDelta.get("t10:1"));
		assertEquals(pid("orcB"), propagatedWithDelta.get("t1:1"));
		// the graph's e12 is replaced by the delta's, deleted by inference, which gives no evidence
		assertFalse(propagatedWithDelta.containsKey("t11:2"), propagatedWithDelta.toString());
		Map<String, String> dates = new TreeMap<>();
		read("delta")
			.selectExpr("id", "coalesce(dateofacceptance.value, '')")
			.collectAsList()
			.forEach(r -> dates.put(r.getString(0), r.getString(1)));
		assertEquals("2022-02-02", dates.get("t1"));
		assertTrue(dates.containsKey("x1"), dates.toString());
	}

	@Test
	void resumeReusesTheViewsAndRebuildsEmptyOnes() throws Exception {
		// views built without the delta: t10 keeps the ORCID of the graph's evidence
		assertEquals(0, run("resumed", workingDir, "--deltaPath", DELTA, "--resume", "true"));
		assertEquals(propagated, propagated("resumed"));

		String emptyViews = tmp.resolve("empty").toString();
		Files.createDirectories(Path.of(emptyViews, "coauthors"));
		Files.createDirectories(Path.of(emptyViews, "coauthorsUnknown"));
		Files.createDirectories(Path.of(emptyViews, "coauthorsMatches", "resulttype=publication"));
		assertEquals(0, run("rebuilt", emptyViews, "--deltaPath", DELTA, "--resume", "true"));
		assertEquals(pid("orcH2"), propagated("rebuilt").get("t10:1"));
	}

	@Test
	void printsUsageOrTheMissingOptions() {
		StringWriter out = new StringWriter();
		CommandLine help = new CommandLine(new SparkCoautorshipPropagationJob()).setOut(new PrintWriter(out));
		assertEquals(0, help.execute("--help"));
		assertTrue(out.toString().startsWith("Usage: propagate-coauthorship"), out.toString());

		StringWriter err = new StringWriter();
		CommandLine missing = new CommandLine(new SparkCoautorshipPropagationJob()).setErr(new PrintWriter(err));
		assertNotEquals(0, missing.execute("--graphPath", GRAPH));
		assertTrue(err.toString().contains("Missing required options: '--targetPath=<targetPath>', '--workingDir=<workingDir>'"), err.toString());
	}

	private static int run(String target, String workingDir, String... more) {
		List<String> args = new java.util.ArrayList<>(Arrays.asList(
			"--isSparkSessionManaged", "false", "--graphPath", GRAPH,
			"--targetPath", tmp.resolve(target).toString(), "--workingDir", workingDir));
		args.addAll(Arrays.asList(more));
		return new CommandLine(new SparkCoautorshipPropagationJob()).execute(args.toArray(new String[0]));
	}

	private static org.apache.spark.sql.Dataset<Row> read(String target) {
		return spark.read().schema(Encoders.bean(Result.class).schema()).json(tmp.resolve(target) + "/*");
	}

	private static List<String> ids(String target) {
		return read(target).select("id").as(Encoders.STRING()).collectAsList();
	}

	// the pids added by the job, by result id and author rank
	private static Map<String, String> propagated(String target) {
		Map<String, String> out = new TreeMap<>();
		read(target)
			.selectExpr("id", "explode(author) a")
			.selectExpr("id", "a.rank", "explode(a.pid) p")
			.filter("p.dataInfo.inferred")
			.selectExpr(
				"concat(id, ':', rank)",
				"concat_ws('|', p.value, p.qualifier.classid, p.dataInfo.trust, p.dataInfo.inferenceprovenance, p.dataInfo.provenanceaction.classid)")
			.collectAsList()
			.forEach(r -> out.put(r.getString(0), r.getString(1)));
		return out;
	}

	private static String pid(String orcid) {
		return orcid + "|orcid_pending|1.00|propagation|authorpid:coauthors";
	}
}
