/*
 * Holds a response's input stream together with its remaining and total lengths, all three set at
 * once by SetFile; until then they are null and zero.
 */
package com.ralneza.autoregistration.OTAUpdate.WebService;

import java.io.InputStream;

public class ResponseFile {
	private InputStream m_streamFile = null;
	private long m_lLength = 0;
	private long m_lTotal = 0;
	
	public InputStream GetFileStream()
	{
		return m_streamFile;
	}
	
	public long GetRemainLength()
	{
		return m_lLength;
	}
	
	public long GetTotalLength()
	{
		return m_lTotal;
	}

	public void SetFile(InputStream streamFile, long lLength, long lTotal)
	{
		m_streamFile = streamFile;
		m_lLength = lLength;
		m_lTotal = lTotal;
	}
}
