package eu.bratavex.dhp.enrich.graph;

import eu.bratavex.dhp.schema.common.EntityType;
import eu.bratavex.dhp.schema.oaf.Result;

import java.util.Collections;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * The results changed by the steps of an enrichment chain: each step reads the graph with the delta
 * of the steps before it laid over it by id, and writes a delta of its own under
 * targetPath/&lt;entity type&gt;.
 */
public class GraphDelta {

	private GraphDelta() {
	}

	/**
	 * The results of one type under graphPath/&lt;type&gt;, those under deltaPath/&lt;type&gt; replacing
	 * the ones of the same id; the graph alone when there is no delta path.
	 */
	public static <R extends Result> Dataset<R> readOverlaid(SparkSession spark, String graphPath, String deltaPath,
		EntityType type, Class<R> clazz) {
		Encoder<R> encoder = Encoders.bean(clazz);
		Dataset<Row> graph = read(spark, graphPath, type, encoder.schema());
		if (deltaPath == null || deltaPath.isEmpty()) {
			return graph.as(encoder);
		}
		Dataset<Row> delta = read(spark, deltaPath, type, encoder.schema());
		return graph
			.join(delta.select("id"), graph.col("id").equalTo(delta.col("id")), "left_anti")
			.unionByName(delta)
			.as(encoder);
	}

	/**
	 * The single column id of the delta's results of one type; empty when there is no delta path.
	 */
	public static Dataset<Row> changedIds(SparkSession spark, String deltaPath, EntityType type) {
		if (deltaPath == null || deltaPath.isEmpty()) {
			return spark.createDataFrame(Collections.emptyList(), new StructType().add("id", DataTypes.StringType));
		}
		return read(spark, deltaPath, type, new StructType().add("id", DataTypes.StringType));
	}

	/** The results whose id is among the ids of changed. */
	public static <R extends Result> Dataset<R> onlyChanged(Dataset<R> results, Dataset<Row> changed, Class<R> clazz) {
		return results
			.join(changed, results.col("id").equalTo(changed.col("id")), "left_semi")
			.as(Encoders.bean(clazz));
	}

	/** Writes the results as gzip JSON lines under targetPath/&lt;type&gt;, replacing what is there. */
	public static <R extends Result> void write(Dataset<R> results, String targetPath, EntityType type) {
		results.write().mode(SaveMode.Overwrite).option("compression", "gzip").json(targetPath + "/" + type.name());
	}

	private static Dataset<Row> read(SparkSession spark, String path, EntityType type, StructType schema) {
		return spark.read().schema(schema).json(path + "/" + type.name());
	}
}
