package com.calretro.epvweb.server;

import mellevex.dicom.DicomDataset;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomTag;
import mellevex.util.Helper;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A study document registered for image serving: the images of a study descriptor
 * (StudyToolbox) with their uncompressed pixel data.
 */
public class ERDocServer
{
	static final DicomTag BITS_ALLOCATED = new DicomTag( 0x0028, 0x0100 );
	static final DicomTag PIXEL_DATA     = new DicomTag( 0x7FE0, 0x0010 );

	/**
	 * When the document was made.
	 */
	static class TimeStamp
	{
		private final long m_start = System.currentTimeMillis();

		/** @return the milliseconds since the document was made */
		long Elapsed()
		{
			return( System.currentTimeMillis() - m_start );
		}
	}

	/**
	 * One image of the document.
	 */
	static class Image
	{
		String m_sopiuid;
		int    m_rows;
		int    m_columns;
		String m_file;
		byte[] m_pixels        = null;
		int    m_bytesPerPixel = 2;
		int    m_priority      = 0;
	}

	final TimeStamp        timeStamp = new TimeStamp();
	String                 m_study   = null;
	final ArrayList<Image> m_images  = new ArrayList<Image>();

	/**
	 * @param url where the document comes from; not used to read it
	 */
	public ERDocServer( String url )
	{
	}

	/**
	 * Reads the study and its images from the descriptor; base is not used, the descriptor
	 * naming each image's file in full.
	 * @return false for null or unreadable XML
	 */
	public boolean InitFromXML( String xml, String base )
	{
		if( null == xml )
			return( false );
		try {
			Element study = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse( new InputSource( new StringReader( xml ))).getDocumentElement();
			m_study = study.getAttribute( "uid" );
			NodeList images = study.getElementsByTagName( "image" );
			for( int i = 0; i < images.getLength(); i++ ) {
				Element e     = (Element)images.item( i );
				Image   image = new Image();
				image.m_sopiuid = e.getAttribute( "sopiuid" );
				image.m_rows    = Integer.parseInt( e.getAttribute( "rows" ));
				image.m_columns = Integer.parseInt( e.getAttribute( "columns" ));
				image.m_file    = e.getAttribute( "file" );
				m_images.add( image );
			}
		} catch( Exception e ) {
			Helper.ERRORLOG( "ERDocServer.InitFromXML", "Unreadable study descriptor: " + e );
			return( false );
		}
		return( true );
	}

	/**
	 * Loads the uncompressed pixel data of every image from its DICOM file.
	 */
	public void InitAllImages()
	{
		for( Image image : m_images ) {
			DicomParser parser = new DicomParser( image.m_file );
			try {
				parser.parse();
				DicomDataset dataset = parser.getDataset();
				byte[]       bits    = dataset.getElementBytes( BITS_ALLOCATED );
				image.m_bytesPerPixel = null != bits && ( bits[ 0 ] & 0xFF ) <= 8 ? 1 : 2;
				image.m_pixels        = dataset.getElementBytes( PIXEL_DATA );
			} catch( Exception e ) {
				Helper.ERRORLOG( "ERDocServer.InitAllImages", "Couldn't load image " + image.m_sopiuid + ": " + e );
			}
		}
	}

	/**
	 * Sets the load priority of the images first to last (-1: from the first, to the last):
	 * their distance to image current, or their position when current is -1.
	 */
	public void ReadjustImgPriorities( int current, int first, int last )
	{
		for( int k = 0; k < m_images.size(); k++ ) {
			if( ( first < 0 || k >= first ) && ( last < 0 || k <= last ))
				m_images.get( k ).m_priority = current < 0 ? k : Math.abs( k - current );
		}
	}
}
