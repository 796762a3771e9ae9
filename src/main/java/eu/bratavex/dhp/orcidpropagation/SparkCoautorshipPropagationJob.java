/*
 * Adds ORCID identifiers to result authors that lack one, using the co-authorship network of
 * authors whose ORCID is already known. The results of the graph, overlaid by an optional delta,
 * feed two views: pairs of ORCID-known co-authors weighted by shared results, and pairs of an
 * author without ORCID and a known co-author of the same result. Joining the two proposes, for
 * each unknown author, the known people its co-author has published with under the same normalized
 * name. Those candidates are ranked per unknown author, filtered by support thresholds, and
 * written as a delta of changed results per result type. The three views are materialized under
 * the working dir, in that order, so a resumed run can skip the stages whose output already
 * exists.
 */
package eu.bratavex.dhp.orcidpropagation;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.count;
import static org.apache.spark.sql.functions.expr;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.min;

import eu.bratavex.dhp.application.PicocliRunner;
import eu.bratavex.dhp.common.HdfsSupport;
import eu.bratavex.dhp.common.SparkSessionSupport;
import eu.bratavex.dhp.common.author.AuthorNames;
import eu.bratavex.dhp.enrich.graph.GraphDelta;
import eu.bratavex.dhp.orcidpropagation.beans.AuthorRank;
import eu.bratavex.dhp.orcidpropagation.beans.CandidateLink;
import eu.bratavex.dhp.orcidpropagation.beans.CandidateMatch;
import eu.bratavex.dhp.orcidpropagation.beans.CoAuthorsRelation;
import eu.bratavex.dhp.orcidpropagation.beans.CoAuthorsUnknownRelation;
import eu.bratavex.dhp.orcidpropagation.beans.OrcidAssignment;
import eu.bratavex.dhp.orcidpropagation.beans.ResultOrcidEnrichment;
import eu.bratavex.dhp.orcidpropagation.beans.UnknownAuthorMatches;
import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.common.ModelSupport;
import eu.bratavex.dhp.schema.oaf.Author;
import eu.bratavex.dhp.schema.oaf.DataInfo;
import eu.bratavex.dhp.schema.oaf.Result;
import eu.bratavex.dhp.schema.oaf.StructuredProperty;
import eu.bratavex.dhp.schema.sx.OafUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.api.java.function.MapGroupsFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import scala.Tuple2;

@CommandLine.Command(
	name = "propagate-coauthorship",
	mixinStandardHelpOptions = true,
	description = "Propagates the ORCID of an author to the results of the authors it has published with.")
public class SparkCoautorshipPropagationJob implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(SparkCoautorshipPropagationJob.class);

	/**
	 * Accepts a bare ISO date or one followed by a time with optional fraction and zone, e.g.
	 * 2020-05-01 or 2020-05-01T10:00:00Z but not 2020-5-1; dates failing it become null, so only
	 * same-shaped strings reach the lexicographic min/max.
	 */
	private static final String DATE_PATTERN = "^[0-9]{4}-[0-9]{2}-[0-9]{2}(T[0-9]{2}:[0-9]{2}:[0-9]{2}([.][0-9]+)?(Z|[+-][0-9]{2}:[0-9]{2})?)?$";

	@CommandLine.Option(
		names = "--isSparkSessionManaged",
		arity = "1",
		description = "whether the spark session is managed by this job (default: ${DEFAULT-VALUE})")
	private boolean isSparkSessionManaged = true;

	@CommandLine.Option(
		names = "--graphPath",
		required = true,
		description = "the path of the graph to be enriched")
	private String graphPath;

	/**
	 * Optional: null or empty means results are read from the graph alone.
	 */
	@CommandLine.Option(
		names = "--deltaPath",
		description = "the results changed by the previous steps of the enrichment chain, overriding by id the ones of the graph, see GraphDelta")
	private String deltaPath;

	@CommandLine.Option(
		names = "--targetPath",
		required = true,
		description = "the path of the delta produced by this step")
	private String targetPath;

	@CommandLine.Option(
		names = "--workingDir",
		required = true,
		description = "the working dir")
	private String workingDir;

	/**
	 * Each view is checked separately; an existing matches view makes the other two unnecessary.
	 */
	@CommandLine.Option(
		names = "--resume",
		arity = "1",
		description = "reuse the intermediate views already materialized under the working dir (default: ${DEFAULT-VALUE})")
	private boolean resume = false;

	public static void main(String[] args) {
		PicocliRunner.run(new SparkCoautorshipPropagationJob(), args);
	}

	@Override
	public void run() {
		log.info("graphPath: {}", graphPath);
		log.info("deltaPath: {}", deltaPath);
		log.info("targetPath: {}", targetPath);
		log.info("workingDir: {}", workingDir);
		log.info("resume: {}", resume);

		// An empty SparkConf still picks up spark.* system properties, so cluster settings come
		// from the submitting environment.
		SparkConf conf = new SparkConf();
		SparkSessionSupport
			.runWithSparkSession(
				conf, isSparkSessionManaged,
				spark -> run(spark, graphPath, deltaPath, targetPath, workingDir, resume));
	}

	private static void run(
		SparkSession spark, String graphPath, String deltaPath, String targetPath, String workingDir, boolean resume) {

		spark.sparkContext().setLogLevel("WARN");
		// Both views call this UDF on author names, so it must be registered before they are
		// built; normalizing both sides with the same function is what makes the name equality in
		// the matching join meaningful.
		spark.udf().register("normalizeName", AuthorNames::normalize, DataTypes.StringType);

		Configuration hadoopConf = spark.sparkContext().hadoopConfiguration();

		String coauthorsPath = workingDir + "/coauthors";
		String unknownPath = workingDir + "/coauthorsUnknown";
		String matchesPath = workingDir + "/coauthorsMatches";

		Dataset<UnknownAuthorMatches> matches;
		// Resuming from the matches view skips reading results and both upstream views entirely;
		// enrichGraph still reads the graph itself.
		if (resume && isNonEmpty(matchesPath, hadoopConf)) {
			matches = readView(spark, matchesPath, UnknownAuthorMatches.class);
		} else {
			// Not persisted, so it is read again for each view that is built from it.
			Dataset<Row> result = readResults(spark, graphPath, deltaPath);

			Dataset<CoAuthorsRelation> coauthors = (resume && isNonEmpty(coauthorsPath, hadoopConf))
				? readView(spark, coauthorsPath, CoAuthorsRelation.class)
				: buildCoauthorsView(result, coauthorsPath);

			Dataset<CoAuthorsUnknownRelation> unknown = (resume && isNonEmpty(unknownPath, hadoopConf))
				? readView(spark, unknownPath, CoAuthorsUnknownRelation.class)
				: buildUnknownCoauthorsView(result, unknownPath);

			matches = buildUnknownAuthorMatches(coauthors, unknown, matchesPath);

			// Safe to drop only because matches was already persisted and written, which forced
			// its computation from these two views.
			coauthors.unpersist(true);
			unknown.unpersist(true);
		}

		enrichGraph(spark, matches, graphPath, deltaPath, targetPath);

		// Released only after the loop over all result types, since each type filters this same
		// dataset.
		matches.unpersist(true);
	}

	private static boolean isNonEmpty(String path, Configuration conf) {
		// The second pattern covers views written with partitionBy, whose part files sit one
		// directory down, as with the matches view.
		return HdfsSupport.exists(path + "/part-*", conf) || HdfsSupport.exists(path + "/*/part-*", conf);
	}

	// resume: read an already materialized intermediate and keep it persisted on disk
	private static <T> Dataset<T> readView(SparkSession spark, String path, Class<T> clazz) {
		log.info("resume: reusing {}", path);
		// Reading with the bean schema avoids schema inference and gives the same column types as
		// when the view was written.
		Encoder<T> encoder = Encoders.bean(clazz);
		return spark
			.read()
			.schema(encoder.schema())
			.json(path)
			.as(encoder)
			.persist(StorageLevel.DISK_ONLY());
	}

	// the union of the result entities of the graph, with the delta results overriding the graph
	// ones by id
	private static Dataset<Row> readResults(SparkSession spark, String graphPath, String deltaPath) {
		// The same Result bean schema is applied to every result type so their frames line up
		// under unionByName.
		StructType resultSchema = Encoders.bean(Result.class).schema();

		Dataset<Row> result = readResultUnion(spark, graphPath, resultSchema);

		// The anti-join removes graph results whose id appears in the delta, whatever the delta
		// result's flags, so each id is taken from exactly one side and the union has no duplicates.
		if (deltaPath != null && !deltaPath.isEmpty()) {
			Dataset<Row> enriched = readResultUnion(spark, deltaPath, resultSchema);
			// distinct keeps the anti-join key set small when the delta holds an id more than
			// once.
			Dataset<Row> enrichedIds = enriched.select("id").distinct();

			result = result
				.join(enrichedIds, result.col("id").equalTo(enrichedIds.col("id")), "left_anti")
				.unionByName(enriched);
		}

		// Results of the overlaid union marked deleted by inference or invisible are excluded; a
		// null flag counts as false.
		return result
			.filter(
				"coalesce(dataInfo.deletedbyinference, false) = false and coalesce(dataInfo.invisible, false) = false");
	}

	/**
	 * Reads one JSON directory per result entity type, named after the enum constant under path.
	 */
	private static Dataset<Row> readResultUnion(SparkSession spark, String path, StructType resultSchema) {
		// With no result types the union falls back to an empty frame.
		return ModelSupport.entityTypes
			.keySet()
			.stream()
			.filter(ModelSupport::isResult)
			.map(
				e -> spark
					.read()
					.schema(resultSchema)
					.json(path + "/" + e.name()))
			.reduce(Dataset::unionByName)
			.orElseGet(spark::emptyDataFrame);
	}

	// the co-authorships detected from the results: one relation a -> b for every pair of
	// ORCID-known authors, weighted by the number of results the two have in common. The view is
	// persisted to disk as it is both saved and reused by the matching join
	private static Dataset<CoAuthorsRelation> buildCoauthorsView(Dataset<Row> result, String outputPath) {
		log.info("building coauthors view at {}", outputPath);

		// - ORCID-known authors of each result, from the orcid entries of the pid field,
		//   compared case-insensitively
		Dataset<Row> orcidAuthors = result
			.selectExpr(
				"id",
				"explode(transform("
					+ "  filter(author, a -> size(filter(a.pid, p -> lower(p.qualifier.classid) in ('orcid','orcid_pending'))) > 0),"
					+ "  a -> named_struct("
					+ "    'fullname', a.fullname,"
					+ "    'orcid', " + CoAuthorshipUtils.orcidCaseExpr("a")
					+ "  ))) as author",
				"case when dateofacceptance.value rlike '" + DATE_PATTERN + "' then dateofacceptance.value else null end as dateofacceptance")
			.selectExpr(
				"id",
				"named_struct('fullname', normalizeName(author.fullname), 'orcid', author.orcid) as author",
				"dateofacceptance");

		// - homonymy: how many distinct orcids the results assign to the same normalized name
		Dataset<Row> homonymy = orcidAuthors
			.filter("author.orcid is not null")
			.groupBy(expr("author.fullname").as("fullname"))
			.agg(expr("size(collect_set(author.orcid))").as("homonyms"));

		// Left join plus coalesce gives homonyms 0 to authors with no non-null orcid; e.g. a
		// normalized name carried by orcids X and Y in different results gets homonyms 2.
		Dataset<Row> authors = orcidAuthors
			.join(homonymy, orcidAuthors.col("author.fullname").equalTo(homonymy.col("fullname")), "left")
			.selectExpr(
				"id",
				"named_struct('fullname', author.fullname, 'orcid', author.orcid, 'homonyms', coalesce(homonyms, 0)) as author",
				"dateofacceptance");

		// - a -> b pairs in the same result between different known authors; self pairs are
		//   excluded by the orcid comparison, both directions of a pair are kept
		Dataset<Row> a = authors.as("a");
		Dataset<Row> b = authors.as("b");

		// distinct removes repeated rows for the same pair in one result, such as an author listed
		// twice, so weight counts each shared result once per date.
		Dataset<Row> coauthorships = a
			.join(
				b,
				expr(
					"a.id = b.id"
						+ " and a.author.orcid is not null and b.author.orcid is not null"
						+ " and a.author.orcid != b.author.orcid"))
			.selectExpr("a.id as id", "a.author as a1", "b.author as a2", "a.dateofacceptance as dateofacceptance")
			.distinct();

		// Weight counts the pair's rows: if A and B share 3 results, A -> B and B -> A both get
		// weight 3; min and max ignore null dates. Because a1 and a2 include the name and
		// homonyms, one orcid under two normalized names forms separate relations.
		Dataset<CoAuthorsRelation> coauthors = coauthorships
			.groupBy(col("a1"), col("a2"))
			.agg(
				min("dateofacceptance").as("minDate"),
				max("dateofacceptance").as("maxDate"),
				count(lit(1)).as("weight"))
			.as(Encoders.bean(CoAuthorsRelation.class))
			.persist(StorageLevel.DISK_ONLY());

		// The write is the action that fills the disk cache, so the matching join reuses it
		// instead of recomputing.
		coauthors.write().mode(SaveMode.Overwrite).option("compression", "gzip").json(outputPath);
		return coauthors;
	}

	// pairs of an author without orcid and an ORCID-known co-author of the same result.
	// Materialized as json, compressed, like the other intermediate views
	private static Dataset<CoAuthorsUnknownRelation> buildUnknownCoauthorsView(Dataset<Row> result, String outputPath) {
		log.info("building coauthorsUnknown view at {}", outputPath);

		// one row per result, carrying its full list of authors with their orcid (if known)
		Dataset<Row> results = result
			.selectExpr(
				"id",
				"resulttype.classid resulttype",
				"case when dateofacceptance.value rlike '" + DATE_PATTERN + "' then dateofacceptance.value else null end as date",
				"transform(author, a -> named_struct("
					+ "  'fullname', a.fullname,"
					+ "  'rank', a.rank,"
					+ "  'orcid', " + CoAuthorshipUtils.orcidCaseExpr("a")
					+ ")) as authors");

		// Known authors keep their raw fullname; only the unknown side is compared by name later.
		Dataset<Row> orcidCoauthor = results.selectExpr(
			"id",
			"explode(filter(authors, a -> a.orcid is not null)) as orcidAuthor");

		// The unknown author's name is normalized to match the normalized a2.fullname of the
		// coauthors view.
		Dataset<Row> unknownCoauthor = results
			.selectExpr("id", "resulttype", "date", "explode(filter(authors, a -> a.orcid is null)) as unknownAuthor")
			.selectExpr(
				"id",
				"resulttype",
				"date",
				"named_struct('fullname', normalizeName(unknownAuthor.fullname), 'rank', unknownAuthor.rank, 'orcid', unknownAuthor.orcid) as unknownAuthor");

		// Inner join by id yields every unknown-known pair: a result with 3 unknown and 2 known
		// authors gives 6 rows, and a result without known authors gives none.
		Dataset<CoAuthorsUnknownRelation> unknown = unknownCoauthor
			.join(orcidCoauthor, "id")
			.select("id", "resulttype", "date", "unknownAuthor", "orcidAuthor")
			.as(Encoders.bean(CoAuthorsUnknownRelation.class))
			.persist(StorageLevel.DISK_ONLY());

		unknown.write().mode(SaveMode.Overwrite).option("compression", "gzip").json(outputPath);
		return unknown;
	}

	// for every unknown co-author, the candidates it could be, with the number of co-authorships
	// each assignment is supported by. Every unknown (result, rank, name) is aggregated to a
	// single UnknownAuthorMatches record with its full candidate list
	private static Dataset<UnknownAuthorMatches> buildUnknownAuthorMatches(Dataset<CoAuthorsRelation> coauthors,
		Dataset<CoAuthorsUnknownRelation> unknown, String outputPath) {

		log.info("building coauthorsMatches view at {}", outputPath);

		// The unknown author's known co-author must appear as a1 of some relation whose a2 has the
		// same normalized name; e.g. unknown m rossi with co-author X, where X published elsewhere
		// with m rossi of orcid Y, proposes Y with the X–Y weight.
		Dataset<CandidateLink> links = unknown
			.joinWith(
				coauthors,
				unknown
					.col("orcidAuthor.orcid")
					.equalTo(coauthors.col("a1.orcid"))
					.and(unknown.col("unknownAuthor.fullname").equalTo(coauthors.col("a2.fullname"))),
				"inner")
			.flatMap((FlatMapFunction<Tuple2<CoAuthorsUnknownRelation, CoAuthorsRelation>, CandidateLink>) t -> {
				CoAuthorsUnknownRelation u = t._1();
				CoAuthorsRelation c = t._2();

				String unknownName = u.getUnknownAuthor().getFullname();
				String candidateName = c.getA2().getFullname();

				// Pairs with a blank name on either side are dropped.
				if (!StringUtils.isBlank(unknownName) && !StringUtils.isBlank(candidateName)) {
					// Given the join's name equality, every pair with non-blank names gets
					// confidence 1.0 here.
					Optional<Double> confidence = unknownName.equalsIgnoreCase(candidateName)
						? Optional.of(1.0)
						: Optional.empty();

					if (confidence.isPresent()) {
						CandidateLink cl = new CandidateLink();
						cl.setId(u.getId());
						cl.setResulttype(u.getResulttype());
						cl.setUnknownFullname(unknownName);
						cl.setUnknownRank(u.getUnknownAuthor().getRank());
						cl.setResultDate(u.getDate());
						cl.setCandidateOrcid(c.getA2().getOrcid());
						cl.setCandidateFullname(candidateName);
						cl.setCandidateHomonyms(c.getA2().getHomonyms());
						cl.setLinkingOrcid(u.getOrcidAuthor().getOrcid());
						cl.setWeight(c.getWeight());
						cl.setMinDate(c.getMinDate());
						cl.setMaxDate(c.getMaxDate());
						cl.setConfidence(confidence.get());
						return Collections.singletonList(cl).iterator();
					} else {
						return Collections.emptyIterator();
					}
				} else {
					return Collections.emptyIterator();
				}
			}, Encoders.bean(CandidateLink.class));

		// The key joins id, rank and name with "::", so a null rank becomes the text null; each
		// unknown author of a result forms one group.
		Dataset<UnknownAuthorMatches> matches = links
			.groupByKey(
				(MapFunction<CandidateLink, String>) l -> l.getId() + "::" + l.getUnknownRank() + "::"
					+ l.getUnknownFullname(),
				Encoders.STRING())
			.mapGroups(
				(MapGroupsFunction<String, CandidateLink, UnknownAuthorMatches>) (k, it) -> aggregateCandidates(it),
				Encoders.bean(UnknownAuthorMatches.class))
			.filter((FilterFunction<UnknownAuthorMatches>) Objects::nonNull)
			.persist(StorageLevel.DISK_ONLY());

		// Partitioning by resulttype is why isNonEmpty also looks one directory down.
		matches.write().partitionBy("resulttype").mode(SaveMode.Overwrite).option("compression", "gzip").json(outputPath);
		return matches;
	}

	/**
	 * Returns null for an empty group; the caller filters nulls out.
	 */
	private static UnknownAuthorMatches aggregateCandidates(Iterator<CandidateLink> it) {
		if (!it.hasNext()) {
			return null;
		}

		CandidateLink cl = it.next();

		// The unknown author's identity is taken from the first link, as every link in a group
		// shares it.
		AuthorRank unresolved = new AuthorRank();
		unresolved.setFullname(cl.getUnknownFullname());
		unresolved.setRank(cl.getUnknownRank());
		unresolved.setOrcid(null);

		UnknownAuthorMatches out = new UnknownAuthorMatches();
		out.setId(cl.getId());
		out.setResulttype(cl.getResulttype());
		out.setDate(cl.getResultDate());
		out.setUnresolved(unresolved);

		// Insertion order is kept so candidates tied under the comparator stay in first-seen
		// order, since the stream sort is stable.
		Map<String, CandidateMatch> byOrcid = new LinkedHashMap<>();
		// Distinct known co-authors through which each candidate was reached, counted later as
		// shared co-authors.
		Map<String, Set<String>> linkingByOrcid = new HashMap<>();

		while (true) {
			String orcid = cl.getCandidateOrcid();
			// A missing weight counts as 0 in the sum.
			long weight = cl.getWeight() == null ? 0L : cl.getWeight();
			CandidateMatch cm = byOrcid.get(orcid);
			if (cm == null) {
				cm = new CandidateMatch();
				cm.setOrcid(orcid);
				cm.setFullname(cl.getCandidateFullname());
				cm.setHomonyms(cl.getCandidateHomonyms());
				cm.setConfidence(cl.getConfidence());
				cm.setWeight(weight);
				cm.setMinDate(cl.getMinDate());
				cm.setMaxDate(cl.getMaxDate());
				byOrcid.put(orcid, cm);
				linkingByOrcid.put(orcid, new HashSet<>());
			} else {
				// A candidate reached through several co-authors merges: max confidence, summed
				// weight, widest date range; e.g. via X with weight 3 and via Z with weight 2
				// gives weight 5 and, later, 2 shared co-authors.
				cm.setConfidence(Math.max(cm.getConfidence(), cl.getConfidence()));
				cm.setWeight(cm.getWeight() + weight);
				cm.setMinDate(minDate(cm.getMinDate(), cl.getMinDate()));
				cm.setMaxDate(maxDate(cm.getMaxDate(), cl.getMaxDate()));
			}
			if (cl.getLinkingOrcid() != null) {
				linkingByOrcid.get(orcid).add(cl.getLinkingOrcid());
			}
			if (!it.hasNext()) {
				break;
			}
			cl = it.next();
		}

		// Reversed, this orders by descending confidence then descending shared co-authors, so
		// index 0 is the best candidate.
		Comparator<CandidateMatch> c = Comparator
			.comparing(CandidateMatch::getConfidence)
			.thenComparing(CandidateMatch::getSharedCoauthors);
		c = c.reversed();

		List<CandidateMatch> matches = byOrcid
			.entrySet()
			.stream()
			.map(e -> {
				String orcid = e.getKey();
				CandidateMatch cm = e.getValue();
				// Set before sorting because the comparator reads it.
				cm.setSharedCoauthors((long) linkingByOrcid.get(orcid).size());
				return cm;
			})
			.sorted(c)
			.collect(Collectors.toList());

		out.setMatches(matches);
		return out;
	}

	/**
	 * Nulls yield the other value; otherwise string order, which is chronological for dates of the
	 * same ISO shape.
	 */
	private static String minDate(String a, String b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return a.compareTo(b) <= 0 ? a : b;
	}

	private static String maxDate(String a, String b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return a.compareTo(b) >= 0 ? a : b;
	}

	/**
	 * Runs once per result entity type, filtering the matches by that type's enum name.
	 */
	private static <R extends Result> void enrichGraph(SparkSession spark,
		Dataset<UnknownAuthorMatches> allMatches,
		String graphPath, String deltaPath, String targetPath) {

		for (EntityType e : ModelSupport.entityTypes.keySet()) {
			if (!ModelSupport.isResult(e)) {
				continue;
			}
			log.info("enriching {} with matched orcids -> {}", e.name(), targetPath + "/" + e.name());

			// one assignment set per result
			Dataset<ResultOrcidEnrichment> enrichments = allMatches
				.filter(col("resulttype").equalTo(e.name()))
				.groupByKey((MapFunction<UnknownAuthorMatches, String>) UnknownAuthorMatches::getId, Encoders.STRING())
				.mapGroups(
					(MapGroupsFunction<String, UnknownAuthorMatches, ResultOrcidEnrichment>) SparkCoautorshipPropagationJob::resolveAssignments,
					Encoders.bean(ResultOrcidEnrichment.class));

			// the graph and the previous steps of the enrichment chain, with the latter overriding
			// the former by id
			@SuppressWarnings("unchecked")
			Class<R> resultClazz = (Class<R>) ModelSupport.entityTypes.get(e);
			Dataset<R> result = GraphDelta.readOverlaid(spark, graphPath, deltaPath, e, resultClazz);

			// Left join keeps every result; those without an enrichment record pass through
			// unchanged.
			Dataset<R> enriched = result
				.joinWith(enrichments, result.col("id").equalTo(enrichments.col("id")), "left")
				.map((MapFunction<Tuple2<R, ResultOrcidEnrichment>, R>) t -> {
					R r = t._1();
					if (t._2() != null) {
						enrichAuthors(r, t._2().getAssignments());
					}
					return r;
				}, Encoders.bean(resultClazz));

			// Every result with an enrichment record counts as changed even if all its assignments
			// were rejected, together with the ids GraphDelta.changedIds returns for the delta.
			Dataset<Row> changed = enrichments
				.select("id")
				.union(GraphDelta.changedIds(spark, deltaPath, e))
				.distinct();

			GraphDelta.write(GraphDelta.onlyChanged(enriched, changed, resultClazz), targetPath, e);
		}
	}

	// the orcid assignments of a result: for every unknown author, its best candidate when
	// it is unambiguous enough
	private static ResultOrcidEnrichment resolveAssignments(String id, Iterator<UnknownAuthorMatches> it) {
		List<OrcidAssignment> candidates = new ArrayList<>();
		while (it.hasNext()) {
			UnknownAuthorMatches m = it.next();
			// Records without candidates or without the unresolved author yield no assignment.
			if (m.getMatches() == null || m.getMatches().isEmpty() || m.getUnresolved() == null) {
				continue;
			}
			CandidateMatch best = m.getMatches().get(0);
			if (best.getOrcid() == null) {
				continue;
			}
			// a single candidate whose name has homonyms needs at least 5 co-authorships; with
			// several candidates, the best one needs at least twice the shared co-authors of the second
			if (m.getMatches().size() == 1 && best.getHomonyms() > 1L && best.getWeight() < 5L) {
				continue;
			}
			// E.g. best with 3 shared co-authors against a second with 2 is skipped (3 < 4); 4
			// against 2 is kept.
			if (m.getMatches().size() > 1 && best.getSharedCoauthors() < 2L * m.getMatches().get(1).getSharedCoauthors()) {
				continue;
			}
			OrcidAssignment a = new OrcidAssignment();
			a.setRank(m.getUnresolved().getRank());
			a.setOrcid(best.getOrcid());
			a.setConfidence(best.getConfidence());
			candidates.add(a);
		}

		// an orcid proposed for more than one author of the same result is discarded
		Map<String, Long> orcidCount = candidates
			.stream()
			.collect(Collectors.groupingBy(OrcidAssignment::getOrcid, Collectors.counting()));

		ResultOrcidEnrichment out = new ResultOrcidEnrichment();
		out.setId(id);
		out
			.setAssignments(
				candidates.stream().filter(a -> orcidCount.get(a.getOrcid()) == 1L).collect(Collectors.toList()));
		return out;
	}

	/**
	 * Mutates the authors of the passed result in place.
	 */
	private static void enrichAuthors(Result result, List<OrcidAssignment> assignments) {
		if (result.getAuthor() == null || assignments == null || assignments.isEmpty())
			return;

		List<Author> authors = result.getAuthor();

		// ORCIDs from every author of the result, so an assignment never duplicates one already
		// present anywhere on it.
		Set<String> existingOrcids = authors
			.stream()
			.filter(a -> a.getPid() != null)
			.flatMap(a -> a.getPid().stream())
			.filter(SparkCoautorshipPropagationJob::isOrcidPid)
			.map(StructuredProperty::getValue)
			.filter(Objects::nonNull)
			.collect(Collectors.toSet());

		for (OrcidAssignment a : assignments) {
			// skip orcids already present on the result
			if (existingOrcids.contains(a.getOrcid())) {
				continue;
			}

			// Authors are located by rank, not by name.
			Author target = findByRank(authors, a.getRank());
			if (target == null)
				continue;

			// A missing pid list is created so the new pid can be appended.
			if (target.getPid() == null) {
				target.setPid(new ArrayList<>());
			}
			// at most one orcid pid per author
			if (target.getPid().stream().anyMatch(SparkCoautorshipPropagationJob::isOrcidPid)) {
				continue;
			}

			target.getPid().add(buildOrcidPid(a.getOrcid(), a.getConfidence()));
		}
	}

	/**
	 * Returns null for a null rank or unless exactly one author has it; e.g. two authors with rank
	 * 3 leave that assignment unapplied.
	 */
	private static Author findByRank(List<Author> authors, Integer rank) {
		if (rank == null)
			return null;
		List<Author> matching = authors.stream().filter(a -> rank.equals(a.getRank())).collect(Collectors.toList());
		return matching.size() == 1 ? matching.get(0) : null;
	}

	private static StructuredProperty buildOrcidPid(String orcid, Double confidence) {
		StructuredProperty pid = OafUtils
			.createSP(orcid, "orcid_pending", "orcid_pending");

		// Root locale keeps a dot as separator: confidence 1.0 becomes trust "1.00", and a null
		// confidence falls back to "0.85".
		String trust = confidence == null ? "0.85" : String.format(Locale.ROOT, "%.2f", confidence);
		DataInfo dataInfo = OafUtils.generateDataInfo(trust, false);
		dataInfo.setInferenceprovenance("propagation");
		dataInfo.setInferred(true);
		dataInfo
			.setProvenanceaction(
				OafUtils
					.createQualifier(
						"authorpid:coauthors",
						"Propagation of authors pid to result through co-authorship"));
		pid.setDataInfo(dataInfo);
		return pid;
	}

	/**
	 * Case-insensitive, matching the lower(...) test in the coauthors view; the qualifier and its
	 * classid must be non-null.
	 */
	private static boolean isOrcidPid(StructuredProperty p) {
		String classid = p.getQualifier().getClassid();
		return classid.equalsIgnoreCase("orcid")
			|| classid.equalsIgnoreCase("orcid_pending");
	}
}
