package eu.bratavex.dhp.application;

import picocli.CommandLine;

/**
 * The start of the programs: executes a picocli command and exits with its exit code.
 */
public class PicocliRunner {

	private PicocliRunner() {
	}

	public static void run(Object command, String[] args) {
		System.exit(new CommandLine(command).execute(args));
	}
}
