/*
 * Checks that GetOpt with the option string d:s:, where a colon marks an option taking an
 * argument, returns ? and sets a nonzero error both for an unknown option and for an option
 * missing its argument.
 */
package mellevex.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class GetOptTest
{
	@Test
	public void flagsAnUnknownOptionAndAMissingArgument()
	{
		GetOpt unknown = new GetOpt( new String[] { "-x" }, "d:s:" );
		assertEquals( "?", unknown.getNextOption() );
		assertNotEquals( 0, unknown.getError() );

		// -s 1 parses normally, then -d, the last argument, has no value.
		GetOpt missing = new GetOpt( new String[] { "-s", "1", "-d" }, "d:s:" );
		assertEquals( "s", missing.getNextOption() );
		assertEquals( "?", missing.getNextOption() );
		assertNotEquals( 0, missing.getError() );
	}
}
