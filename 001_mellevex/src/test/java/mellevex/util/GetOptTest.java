package mellevex.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class GetOptTest
{
	@Test
	public void readsOptionsWithTheirArguments()
	{
		GetOpt go = new GetOpt( new String[] { "-d", "20240101", "-s1.2.3", "--", "-x" }, "d:s:" );
		assertEquals( "d", go.getNextOption() );
		assertEquals( "20240101", go.getArgument() );
		assertEquals( "s", go.getNextOption() );
		assertEquals( "1.2.3", go.getArgument() );
		assertNull( go.getNextOption() );
		assertEquals( 0, go.getError() );
	}

	@Test
	public void flagsAnUnknownOptionAndAMissingArgument()
	{
		GetOpt unknown = new GetOpt( new String[] { "-x" }, "d:s:" );
		assertEquals( "?", unknown.getNextOption() );
		assertNotEquals( 0, unknown.getError() );

		GetOpt missing = new GetOpt( new String[] { "-s", "1", "-d" }, "d:s:" );
		assertEquals( "s", missing.getNextOption() );
		assertEquals( "?", missing.getNextOption() );
		assertNotEquals( 0, missing.getError() );
	}
}
