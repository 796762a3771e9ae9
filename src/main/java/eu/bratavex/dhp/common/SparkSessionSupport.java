package eu.bratavex.dhp.common;

import java.util.function.Consumer;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

public class SparkSessionSupport {

	private SparkSessionSupport() {
	}

	/**
	 * Runs the function with the session got or created from the conf; a managed session is stopped
	 * afterwards, whatever the outcome.
	 */
	public static void runWithSparkSession(SparkConf conf, boolean isSparkSessionManaged, Consumer<SparkSession> fn) {
		SparkSession spark = SparkSession.builder().config(conf).getOrCreate();
		try {
			fn.accept(spark);
		} finally {
			if (isSparkSessionManaged) {
				spark.stop();
			}
		}
	}
}
