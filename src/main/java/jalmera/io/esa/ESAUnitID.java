package jalmera.io.esa;

import java.util.Arrays;
import java.util.Formatter;

// Unique device ID used to match responses to requests from the same device

public class ESAUnitID
{
	// constructor from byte array
	public ESAUnitID(byte[] unitIDBytes) 
	{ 
		// Keeps the caller's array without copying, so changing it after use as a Hashtable key
		// breaks lookups.
		idBytes = unitIDBytes; 
	}
	
	// returns ID as byte array 
	public byte[] getIDBytes() 
	{ 
		return idBytes; 
	}
		
	// ----- hash support -----
	
	@Override
	public int hashCode() 
	{ 
		// Equality and hash both follow the byte content, so equal IDs hash alike, and two null
		// IDs are equal.
		return Arrays.hashCode(idBytes); 
	}

	@Override
	public boolean equals(Object o) 
	{
		if(o instanceof ESAUnitID)
		{
			ESAUnitID idObj = (ESAUnitID)o;
			return Arrays.equals(idObj.idBytes, idBytes);
		}
		else return false;
	}

	// ----- character string -----
	
	@Override
	public String toString()
	{
		if( (idBytes == null) || (idBytes.length == 0) ) return "";
		StringBuilder sb = new StringBuilder();
		Formatter fmt = new Formatter(sb);
		// Example: {0x04, 0x0A, 0x00, 0x00, 0x01} gives "04-0A000001", and a negative byte such as
		// -1 prints as "FF".
		fmt.format("%02X", idBytes[0]);
		if(idBytes.length > 1) fmt.format("-");
		for(int i = 1; i < idBytes.length; i++)
		{
			fmt.format("%02X", idBytes[i]);
		}
		return sb.toString();
	}
	
	// ----- data fields -----
	
	private byte[] idBytes;
}
