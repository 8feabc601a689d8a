package mellevex.taskd;

import java.util.Properties;

/**
 * Base of the task scripts that IMScriptContext runs: the arguments are parsed into
 * options first, and the command runs only when they parse.
 */
public abstract class IMScript
{
	/**
	 * @return false when the arguments do not parse
	 */
	protected abstract boolean parseArguments( String[] args, Properties opt );

	/**
	 * @return the exit code of the task, 0 on success
	 */
	protected abstract int runCommand( Properties opt, int argc, IMScriptContext ctx );
}
