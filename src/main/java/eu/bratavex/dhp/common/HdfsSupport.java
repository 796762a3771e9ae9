package eu.bratavex.dhp.common;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class HdfsSupport {

	private HdfsSupport() {
	}

	/**
	 * Whether the file system of the path holds anything matching the glob.
	 */
	public static boolean exists(String glob, Configuration conf) {
		Path path = new Path(glob);
		try {
			FileStatus[] matches = path.getFileSystem(conf).globStatus(path);
			return matches != null && matches.length > 0;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
