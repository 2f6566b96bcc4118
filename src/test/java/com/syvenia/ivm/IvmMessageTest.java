/*
 * Tests the IvmMessage frame format with no server. frame fills IvmMessage's static fields and
 * builds a frame, and parsing writes the fields back into the same statics. A frame is a header
 * padded with dots to 64 characters, holding the type, total length, both ids and send time, then
 * the body and an end marker.
 */
package com.syvenia.ivm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IvmMessageTest {
    private static String frame(String type, String from, String to, String time, String body) {
        IvmMessage.m_strType = type;
        IvmMessage.m_strFromID = from;
        IvmMessage.m_strToID = to;
        IvmMessage.m_strSendTime = time;
        IvmMessage.m_strMsgBody = body;
        return new IvmMessage().getString();
    }

    @Test
    public void formatPadsTheHeaderToSixtyFourAndCountsTheWholeSize() {
        String f = frame("text", "10001", "10002", "1700000000000", "hi");
        // The header here is 44 characters, so 20 dots pad it to 64; adding the body hi and the
        // 10-character end marker gives 64 + 2 + 10 = 76, the size written in the header.
        assertEquals("ivmmsgv1:text:76:10001:10002:1700000000000:|" + ".".repeat(20), f.substring(0, 64));
        assertEquals("hi|ivmmsgend", f.substring(64));
        assertEquals(76, f.length());
        assertNull(frame("text", "10001", "10002", "1700000000000", ""));
        // Two 22-digit ids push the header past 64 characters, so no frame is built.
        assertNull(frame("text", "1000000000000000000001", "1000000000000000000002", "1700000000000", "hi"));
    }

    @Test
    public void parseReadsTheFieldsAndRefusesShortOrOversizedFrames() {
        String f = frame("pic", "7", "8", "1700000000000", "body");
        IvmMessage.m_strFromID = null;
        assertTrue(IvmMessage.parseMsg(f));
        assertEquals("pic", IvmMessage.m_strType);
        assertEquals("7", IvmMessage.m_strFromID);
        assertEquals("8", IvmMessage.m_strToID);
        assertEquals("1700000000000", IvmMessage.m_strSendTime);
        assertEquals("body", IvmMessage.m_strMsgBody);
        assertFalse(IvmMessage.parseMsg(f.substring(0, 70)));
        // This frame's size is 78 because its body has four characters; a wrong size, a short read
        // or an extra header field each make parseMsg refuse it.
        assertFalse(IvmMessage.parseMsg(f.replace(":78:", ":99:")));
        assertFalse(IvmMessage.parseMsg(f.replace(":8:", ":8:x:")));
    }

    @Test
    public void severalFramesInOneReadAreSplitAndASpaceBodyIsDropped() {
        String one = frame("text", "7", "8", "1", "first");
        String two = frame("voice", "9", "8", "2", "second");
        // The trailing NUL characters do not form a third frame, and the static fields are left
        // holding the last frame read.
        ArrayList<IvmMessage> got = IvmMessage.parseMsgArray(one + two + "\0\0\0");
        assertEquals(2, got.size());
        assertEquals("9", IvmMessage.m_strFromID);
        assertEquals("second", IvmMessage.m_strMsgBody);
        assertNull(IvmMessage.parseMsgArray(frame("text", "7", "8", "1", " ") + "\0"));

        got = IvmMessage.parseMsgArray(one + two);
        assertEquals(2, got.size());
        // Each element keeps its own frame text in m_strMsg, so parsing it again restores the
        // first frame's fields.
        IvmMessage.parseMsg(got.get(0).m_strMsg);
        assertEquals("first", IvmMessage.m_strMsgBody);
        assertEquals("7", IvmMessage.m_strFromID);
    }
}
