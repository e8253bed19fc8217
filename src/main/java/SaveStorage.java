/*
 * Stores and reads one boolean flag per named MIDP record store, keeping the data as record 1 of
 * that store. saveFlag encodes the flag with DataOutputStream, and writeRecord puts the bytes in
 * record 1, adding that record when it does not yet exist. readRecord returns record 1's bytes or
 * null, and parseFlag turns those bytes back into the flag. recordStoreExists checks the list of
 * stores without opening any, and the other methods report failures as RecordStoreException or
 * IOException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Provides utility methods for saving and reading records
 *
 */
public final class SaveStorage 
{
	//-------------------------------------------------------------------------------------
	private static void writeRecord(byte[] data, String recordName) throws RecordStoreException
	{
		RecordStore recordStore = null;
		
		try 
		{			
			// Opening with create set to true makes the store if it is missing; on a store without
			// record 1, setRecord throws InvalidRecordIDException and the handler below adds the
			// record instead.
			recordStore = RecordStore.openRecordStore(recordName, true);			
			recordStore.setRecord(1, data, 0, data.length);

			recordStore.closeRecordStore();
		}
		catch (InvalidRecordIDException e)
		{
			try
			{
				// Closes the handle from the failed update, reopens and appends; in a store that
				// has never held a record, the first added record gets id 1, which readRecord
				// later reads.
				recordStore.closeRecordStore();
				recordStore = RecordStore.openRecordStore(recordName, true);			
				recordStore.addRecord(data, 0, data.length);
			}
			catch (RecordStoreFullException e2)
			{
				throw new RecordStoreException("RecordStore full trying to save " + recordName + "\n\n" + e2.toString());
			}
			catch (RecordStoreNotFoundException e2)
			{
				throw new RecordStoreException("RecordStore not found trying to save " + recordName + "\n\n" + e2.toString());
			}
			catch (RecordStoreNotOpenException e2)
			{
				throw new RecordStoreException("RecordStore not open trying to save " + recordName + "\n\n" + e2.toString());
			}
			finally
			{
				try 
				{
					recordStore.closeRecordStore();
				} 
				catch (Exception e0) 
				{
					e0.printStackTrace();
				}
			}
		}
		catch (RecordStoreFullException e)
		{
			// Failures are rethrown as RecordStoreException with the store name and the cause in
			// the message; other RecordStoreException types pass through unchanged.
			throw new RecordStoreException("RecordStore full trying to update " + recordName + "\n\n" + e.toString());
		}
		catch (RecordStoreNotFoundException e)
		{
			throw new RecordStoreException("RecordStore not found trying to update " + recordName + "\n\n" + e.toString());
		}
		catch (RecordStoreNotOpenException e)
		{
			throw new RecordStoreException("RecordStore not open trying to update " + recordName + "\n\n" + e.toString());
		}		
	}	
	
	//-------------------------------------------------------------------------------------
	public static void saveFlag(boolean flag, String recordName) throws IOException, RecordStoreException
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteArrayOutputStream);
		
		try
		{
			// writeBoolean writes one byte, 1 for true and 0 for false, so the saved record is one
			// byte long.
			dataStream.writeBoolean(flag);	
			
			writeRecord(byteArrayOutputStream.toByteArray(), recordName);
		}
		catch (RecordStoreException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}	
	}	
	
	//-------------------------------------------------------------------------------------
	public static byte[] readRecord(String recordName) throws RecordStoreException
	{
		byte[] data =null;
		RecordStore store = null;
		
		try
		{
			// Because create is true, reading a store that does not exist creates an empty one and
			// returns null; recordStoreExists tests for a store without creating it.
			store = RecordStore.openRecordStore(recordName, true);
			
			// Read the first record
			if (store.getNumRecords() > 0)
			{
				data = store.getRecord(1);
			}
			
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			try
			{
				// store is still null when the open itself failed, so only an opened store gets
				// closed; if that close fails, its exception replaces the original one.
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(RecordStoreException e2)
			{
				throw e2;
			}
			
			throw e;
		}
		
		return data;
	}
	
	//-------------------------------------------------------------------------------------
	public static boolean recordStoreExists(String recordName)
	{
		String[] recordStores = RecordStore.listRecordStores();
		
		// listRecordStores returns null when the suite owns no record stores.
		if (recordStores == null)
		{
			return false;
		}
		
		for(int i = 0; i < recordStores.length; i++)
		{
			if (recordStores[i].equals(recordName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	//-------------------------------------------------------------------------------------
	public static boolean parseFlag(byte[] recordData) throws IOException
	{
		// A missing record reads as false.
		if (recordData == null)
		{
			return false;
		}
		
		boolean flag = false;
		
		DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recordData));
				
		try
		{
			// readBoolean takes the first byte and treats any non-zero value as true; an empty
			// array throws EOFException.
			flag = inputStream.readBoolean();
		}
		catch (IOException e)
		{
			throw e;
		}
		
		return flag;
	}	
}
