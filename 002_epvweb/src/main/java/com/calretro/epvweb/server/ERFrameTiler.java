package com.calretro.epvweb.server;

/**
 * Cuts tiles out of the images of the registered study documents.
 */
public class ERFrameTiler
{
	/**
	 * Tile t of image i of the newest registered document of the study: tiles of w by h
	 * pixels are counted row by row over the image's first frame, pixels past the image's
	 * edge are zero.
	 * @return the tile as 16-bit little endian words, 8-bit pixels widened
	 */
	public static byte[] GetBytes( String study, int i, int t, int w, int h ) throws IllegalArgumentException
	{
		if( w <= 0 || h <= 0 || (long)w * h > Integer.MAX_VALUE / 2 )
			throw new IllegalArgumentException( "Invalid image dimensions" );
		ERDocServer doc = null;
		// AddDoc changes the list under the same lock
		synchronized( EPVWebServiceImpl.class ) {
			for( int k = EPVWebServiceImpl.docs.size() - 1; k >= 0 && null == doc; k-- ) {
				if( EPVWebServiceImpl.docs.get( k ).m_study.equals( study ))
					doc = EPVWebServiceImpl.docs.get( k );
			}
		}
		if( null == doc )
			throw new IllegalArgumentException( "Unknown study " + study );
		if( i < 0 || i >= doc.m_images.size() || null == doc.m_images.get( i ).m_pixels )
			throw new IllegalArgumentException( "Unknown image " + i + " of study " + study );
		ERDocServer.Image image  = doc.m_images.get( i );
		int               across = ( image.m_columns + w - 1 ) / w;
		int               down   = ( image.m_rows + h - 1 ) / h;
		if( t < 0 || t >= across * down )
			throw new IllegalArgumentException( "Unknown tile " + t + " of image " + i );
		int    x0    = ( t % across ) * w;
		int    y0    = ( t / across ) * h;
		byte[] bytes = new byte[ w * h * 2 ];
		for( int y = 0; y < h && y0 + y < image.m_rows; y++ ) {
			for( int x = 0; x < w && x0 + x < image.m_columns; x++ ) {
				int p   = ( ( y0 + y ) * image.m_columns + x0 + x ) * image.m_bytesPerPixel;
				int out = ( y * w + x ) * 2;
				bytes[ out ] = image.m_pixels[ p ];
				if( 2 == image.m_bytesPerPixel )
					bytes[ out + 1 ] = image.m_pixels[ p + 1 ];
			}
		}
		return( bytes );
	}
}
