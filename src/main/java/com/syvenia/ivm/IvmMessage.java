package com.syvenia.ivm;

import android.util.Log;

import java.util.ArrayList;

public class IvmMessage
{
    /**
     * The header is always exactly 64 characters; "|ivmmsgend" adds 10, so a valid message is at
     * least 74 characters.
     */
    private static Integer MESSAGE_HEADER_LENGTH = 64;
    private static Integer MESSAGE_FIELDS_NUMBER = 7;
	static String STR_MESSAGE_TAIL = "|ivmmsgend";

	/**
	 * These fields are static and shared by all instances, so each parseMsg overwrites what the
	 * previous call stored.
	 */
	public static String m_strFromID=null, m_strToID=null, m_strSendTime=null,	m_strMsgBody=null ;
	public static String m_strType=null;
	public Boolean m_bStatus=false;
	/** The whole message this instance was parsed from, to parse again when it is handled. */
	public String m_strMsg;
    
// ivmmsgv1:TYPE:TOTALSIZE:FROMID:TOID:SENDTIME:| padded with '.' to MESSAGE_HEADER_LENGTH, then body, then STR_MESSAGE_TAIL
    
    public IvmMessage () {}
 	public String getString()
    {
		
		String m_strOutStr = null;
		// TOTALSIZE counts header, body and tail; a 2-character body gives 64 + 10 + 2 = 76.
		int nMsgSize = MESSAGE_HEADER_LENGTH + STR_MESSAGE_TAIL.length();
		
		if ((m_strMsgBody == null) || (m_strMsgBody.length() == 0)) {
			return m_strOutStr;
		}
		else
			nMsgSize += m_strMsgBody.length();
		
		m_strOutStr = "ivmmsgv1" + ":" + m_strType + ":"+ nMsgSize +":"+ m_strFromID + ":" + m_strToID  + ":" + m_strSendTime + ":|" ;
			
		// Header text longer than 64 characters returns null and is never truncated.
		if (m_strOutStr.length() <= MESSAGE_HEADER_LENGTH) {
				while(m_strOutStr.length() < MESSAGE_HEADER_LENGTH ) {
					m_strOutStr += "."; //PADDING ;
				}
		}
		else {
				Log.v("error header length", ""+m_strOutStr.length());
				return null;
		}
			
		m_strOutStr += m_strMsgBody + STR_MESSAGE_TAIL;
    	
		return m_strOutStr;
	}
	
	public static Boolean parseMsg(String strMsgIn) {
		String strHeader = null;
		
		Boolean bBody = false;
		
		if ((strMsgIn == null) || (strMsgIn.length() < (MESSAGE_HEADER_LENGTH+STR_MESSAGE_TAIL.length()))) {
			Log.v("msg is not formatted", "msg is not formatted");
			return false;
		}

		strHeader = strMsgIn.substring(0, MESSAGE_HEADER_LENGTH);
		if (strHeader.length() != MESSAGE_HEADER_LENGTH) {
			Log.v("error parse msg", strMsgIn);
			return false;
		}
		else {
			// Exactly 7 ':'-separated fields are needed, with the '|' and padding as the seventh,
			// so no ID or time may contain ':'.
			String [] arrayHeaders = strHeader.split("\\:");
			
			if ((arrayHeaders == null) || (arrayHeaders.length != MESSAGE_FIELDS_NUMBER )) {
				Log.v("error in header", strHeader);
				return false;
			}
			else {
				m_strType = arrayHeaders[1];
				
				String strSize =  arrayHeaders[2];
				// A non-numeric size throws NumberFormatException out of this method.
				int nSize = Integer.parseInt(strSize);
				
				if (nSize > strMsgIn.length()) {
					Log.v("msg size doesn't match", "msg size doesn't match");
					return false;
				}
				
				m_strFromID =  arrayHeaders[3];
			
				m_strToID =  arrayHeaders[4];

				m_strSendTime =  arrayHeaders[5];

				//Body
				String strTmp = strMsgIn.substring(MESSAGE_HEADER_LENGTH);
				// The last 10 characters are dropped as the tail without checking that they match
				// it.
				m_strMsgBody = strTmp.substring(0, strTmp.length()-STR_MESSAGE_TAIL.length());
				bBody = true;
				
				Log.v("msg","msg from" + m_strFromID + "to" + m_strToID + ":" + m_strMsgBody);
			}
		}
				
		return bBody;
	}
	
	
	// Splits a buffer of concatenated messages at STR_MESSAGE_TAIL; the last piece, empty or the
	// start of a message still to come, is not parsed
	public static  ArrayList<IvmMessage>  parseMsgArray(String strMsgsIn){
		
		// The backslash makes '|' literal; without it the pattern would be an alternation with an
		// empty branch.
		String [] array = strMsgsIn.split("\\"+STR_MESSAGE_TAIL, -1);
			
		
		if ((array == null) || (array.length <= 0)) {
			return null;	
		}
		
		else 
		{
			ArrayList<IvmMessage> results = new ArrayList<IvmMessage>();
			
			for( int i = 0; i < array.length -1; i++){
				
				IvmMessage aMsg = new IvmMessage();
				
				String strResultMsg = array[i] + STR_MESSAGE_TAIL;
				
				// A body of a single space is dropped just like a parse failure.
				if (parseMsg(strResultMsg) && (!m_strMsgBody.equalsIgnoreCase(" "))){	
					
				// The parsed values sit in the shared static fields; aMsg keeps the message so
				// that it can be parsed again when it is handled.
				aMsg.m_strMsg = strResultMsg;
				results.add(aMsg);
				}
				else {
					Log.v("parseMsgArray: dropped msg", array[i]);
				}
			}
			// Callers get null rather than an empty list when no message survives.
			if (results.size() == 0) {
				results = null;
			}
			
			return results;
		}
	}

}
