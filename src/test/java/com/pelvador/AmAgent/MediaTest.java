/*
 * Tests the agent's media and file commands against the device's external storage. Files are put
 * through the agent, then listed, fetched, renamed or deleted through other commands, and the list
 * replies are parsed into maps of tag to value. Several tests pipeline requests to show that a
 * failed request's bytes are still consumed, so the next reply lines up. The last test checks the
 * EntryId text form and its mapping to MediaStore Uris without the socket.
 */
package com.pelvador.AmAgent;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.pelvador.AmAgent.funcEngine.Media;
import com.pelvador.AmAgent.funcEngine.MediaUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MediaTest extends AgentTestCase {

	private static final byte[] PIC1 = "first picture".getBytes(), PIC2 = "second".getBytes(), SONG = "a song".getBytes();

	private static String root() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Concatenates each part as a length-prefixed string, which is the payload shape for id and
	 * path commands.
	 */
	private static byte[] str16(String... parts) throws IOException {
		AgentClient.Payload p = new AgentClient.Payload();
		for (String s : parts)
			p.str16(s);
		return p.bytes();
	}

	/**
	 * The path as a length-prefixed string followed by the raw bytes with no length of their own.
	 * The agent must take the file's size from the request's remaining length.
	 */
	private static byte[] put(String path, byte[] data) throws IOException {
		AgentClient.Payload p = new AgentClient.Payload();
		p.str16(path).write(data);
		return p.bytes();
	}

	private static AgentClient.Reply ok(AgentClient.Reply r) {
		assertEquals(0, r.status);
		return r;
	}

	/** 604: puts a media file and answers its encoded id. */
	private static String putMedia(AgentClient pc, String path, byte[] data) throws IOException {
		return AgentClient.readStr16(ok(pc.call(604, put(path, data))).in());
	}

	/** A list reply: u32 count, then records of u16 length and tag / u16 size / value elements. */
	private static List<Map<Integer, byte[]>> records(AgentClient.Reply r) throws IOException {
		DataInputStream in = ok(r).in();
		List<Map<Integer, byte[]>> list = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) {
			// Each record is cut out by its u16 length first, so the tag loop cannot run past it.
			// Repeated tags keep only the last value.
			DataInputStream rec = new DataInputStream(new java.io.ByteArrayInputStream(in.readNBytes(in.readUnsignedShort())));
			Map<Integer, byte[]> tlv = new HashMap<>();
			while (rec.available() > 0)
				tlv.put(rec.readUnsignedShort(), rec.readNBytes(rec.readUnsignedShort()));
			list.add(tlv);
		}
		return list;
	}

	private static String text(Map<Integer, byte[]> rec, int tag) {
		return new String(rec.get(tag), StandardCharsets.UTF_8);
	}

	@Test
	public void picturesPutListGetAndDelete() throws Exception {
		String folder = root() + "/Pictures";
		try (AgentClient pc = new AgentClient()) {
			String id1 = putMedia(pc, folder + "/one.jpg", PIC1);
			String id2 = putMedia(pc, folder + "/two.png", PIC2);
			assertEquals(Media.MEDIA_IMAGE_PICTURES, Media.EntryId.decode(id1).mType);

			// A bucket's pictures, asked before any bucket list
			String bucket = new Media.EntryId(10, true, MediaUtils.getBucketId(folder), -1).encode();
			List<Map<Integer, byte[]>> pics = records(pc.call(602, str16(bucket)));
			assertEquals(2, pics.size());
			assertEquals(id1, text(pics.get(0), Media.TAG_ID));
			assertEquals(folder + "/two.png", text(pics.get(1), Media.TAG_DATA));
			// The size tag holds a big-endian int: "second" is 6 bytes.
			assertEquals(PIC2.length, java.nio.ByteBuffer.wrap(pics.get(1).get((int) Media.TAG_SIZE)).getInt());

			// The uploaded pictures' bucket is the default Pictures bucket
			DataInputStream in = ok(pc.call(601, new byte[] { 0, 10 })).in();
			assertEquals(1, in.readInt());
			assertEquals(49159, in.readUnsignedShort());
			assertEquals(bucket, AgentClient.readStr16(in));
			assertEquals("Pictures", AgentClient.readStr16(in));
			assertEquals(folder, AgentClient.readStr16(in));

			// By id and by path, the same bytes
			AgentClient.Payload p = new AgentClient.Payload();
			// The leading short chooses the key kind: 0 means the string is an encoded id, 1 means
			// it is a file path.
			p.writeShort(0);
			assertArrayEquals(PIC1, ok(pc.call(603, p.str16(id1).bytes())).data);
			p = new AgentClient.Payload();
			p.writeShort(1);
			assertArrayEquals(PIC2, ok(pc.call(603, p.str16(folder + "/two.png").bytes())).data);

			// Missing id or path, an undecodable id
			p = new AgentClient.Payload();
			p.writeShort(0);
			// The id has the right form but data id 99 matches no picture, so the answer is 7. The
			// undecodable "zz" below answers 4.
			assertEquals(7, pc.call(603, p.str16(new Media.EntryId(10, true, null, 99).encode()).bytes()).status);
			p = new AgentClient.Payload();
			p.writeShort(1);
			assertEquals(7, pc.call(603, p.str16(folder + "/none.jpg").bytes()).status);
			assertEquals(4, pc.call(605, str16("zz")).status);

			ok(pc.call(605, str16(id2)));
			assertFalse(new File(folder, "two.png").exists());
			assertEquals(1, records(pc.call(602, str16(bucket))).size());
		}
	}

	@Test
	public void songAlbumsPlaylistsAndRingtone() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			String song = putMedia(pc, root() + "/Music/Blue/song.mp3", SONG);
			assertEquals(Media.MEDIA_AUDIO_MUSIC, Media.EntryId.decode(song).mType);

			List<Map<Integer, byte[]>> albums = records(pc.call(606));
			assertEquals(1, albums.size());
			assertEquals("Blue", text(albums.get(0), Media.TAG_ALBUM));
			// Byte 1 of the song-count value is checked, so a count below 256 sits in the low byte
			// of a two-byte big-endian value.
			assertEquals(1, albums.get(0).get((int) Media.TAG_NUMOFSONGS)[1]);
			List<Map<Integer, byte[]>> songs = records(pc.call(608, str16(text(albums.get(0), Media.TAG_ID))));
			assertEquals(song, text(songs.get(0), Media.TAG_ID));
			// 608 with no payload lists every song. With an album or playlist id it lists that
			// container's songs.
			assertEquals(1, records(pc.call(608)).size());

			String list = AgentClient.readStr16(ok(pc.call(610, str16("Road"))).in());
			// Adding a song to a playlist answers a new member id, not the song's id. The listing
			// below shows the member id with the song's file path.
			String member = AgentClient.readStr16(ok(pc.call(611, str16(list, song))).in());
			assertEquals(Media.MEDIA_AUDIO_PLAYLIST_MEMBER, Media.EntryId.decode(member).mType);
			songs = records(pc.call(608, str16(list)));
			assertEquals(member, text(songs.get(0), Media.TAG_ID));
			assertEquals(root() + "/Music/Blue/song.mp3", text(songs.get(0), Media.TAG_DATA));

			ok(pc.call(612, str16(list, "Trip")));
			List<Map<Integer, byte[]>> lists = records(pc.call(607));
			assertEquals(1, lists.size());
			assertEquals("Trip", text(lists.get(0), Media.TAG_DISPLAY_NAME));
			// Command 613 answers how many entries were cleared (1 here), leaving the renamed
			// playlist empty.
			assertEquals(1, ok(pc.call(613, str16(list))).in().readInt());
			assertEquals(0, records(pc.call(608, str16(list))).size());

			ok(pc.call(614, str16(song)));
			Uri songUri = MediaUtils.getMediaUri(Media.EntryId.decode(song));
			assertEquals(songUri.toString(), Settings.System.getString(mService.getContentResolver(), Settings.System.RINGTONE));
			// A playlist id is refused with status 4, so only a song can become the ringtone.
			assertEquals(4, pc.call(614, str16(list)).status);
		}
	}

	@Test
	public void defaultPathsAndStorageFigures() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// Command 615 maps a u16 kind to a default folder. Kind 20 answers a short 0 and the
			// Movies path, and an unknown kind answers 7.
			DataInputStream in = ok(pc.call(615, new byte[] { 0, 20 })).in();
			assertEquals(0, in.readShort());
			assertEquals(root() + "/Movies", AgentClient.readStr16(in));
			assertEquals(7, pc.call(615, new byte[] { 0, 99 }).status);

			putMedia(pc, root() + "/Pictures/one.jpg", PIC1);
			in = ok(pc.call(616, new byte[] { 16 })).in();
			// The expected shorts 4, 64, 18 and 1 come before the two storage longs. The last long
			// must equal the 13 bytes of the one picture put earlier.
			assertEquals(4, in.readShort());
			assertEquals(64, in.readShort());
			assertEquals(18, in.readShort());
			assertEquals(1, in.readShort());
			long total = in.readLong(), free = in.readLong();
			assertTrue(total > 0 && free > 0 && free <= total);
			assertEquals(65, in.readShort());
			assertEquals(8, in.readShort());
			assertEquals(PIC1.length, in.readLong());

			// No external storage: the state alone, and files on it are out of reach
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			in = ok(pc.call(616, new byte[] { 16 })).in();
			assertEquals(1, in.readShort());
			in.skipBytes(4);
			assertEquals(0, in.readShort());
			assertEquals(16, pc.call(401, str16(root() + "/Pictures/one.jpg")).status);
		}
	}

	@Test
	public void filesPutGetAppendAndDelete() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// The same round trip runs on a storage path and on a "~/" path, which maps into the
			// app's files directory.
			for (String path : new String[] { root() + "/Download/notes.txt", "~/notes.txt" }) {
				AgentClient.Payload p = new AgentClient.Payload();
				p.writeShort(0);
				p.str16(path).write("abc".getBytes());
				// Mode 0 writes the file and answers its modification time in seconds. Mode 1
				// appends, so the file reads "abcdef" after both.
				int mtime = ok(pc.call(402, p.bytes())).in().readInt();
				p = new AgentClient.Payload();
				p.writeShort(1);
				p.str16(path).write("def".getBytes());
				ok(pc.call(402, p.bytes()));
				File real = path.startsWith("~/") ? new File(mService.getFilesDir(), "notes.txt") : new File(path);
				// The answered time must match the file's own time within 2 seconds.
				assertEquals(real.lastModified() / 1000, mtime, 2);
				assertArrayEquals("abcdef".getBytes(), ok(pc.call(401, str16(path))).data);
				ok(pc.call(403, str16(path)));
				assertFalse(real.exists());
				assertEquals(7, pc.call(403, str16(path)).status);
				assertEquals(7, pc.call(401, str16(path)).status);
			}

			// A file that cannot be made: its bytes are still read, the next request is answered
			String underFile = root() + "/Download/x.txt";
			// x.txt is a plain file, so nothing can be created below it. Both puts answer 9, and
			// the command 0 sent after them is still answered.
			new File(underFile).createNewFile();
			AgentClient.Payload p = new AgentClient.Payload();
			p.writeShort(0);
			p.str16(underFile + "/y.txt").write(new byte[] { 1, 2, 3 });
			pc.send(402, p.bytes());
			pc.send(604, put(underFile + "/y.jpg", new byte[] { 1, 2, 3 }));
			pc.send(0, null);
			assertEquals(9, pc.receive().status);
			assertEquals(9, pc.receive().status);
			assertEquals(0x8000, pc.receive().command);
		}
	}

	@Test
	public void errorReplyDiscardsTheRestOfTheRequest() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// The first two bytes give a zero-length path. Status 4 comes back, and the next
			// command is still answered, so the three trailing bytes were skipped.
			pc.send(604, new byte[] { 0, 0, 1, 2, 3 });	// an empty path, then the file's bytes
			pc.send(0, null);
			assertEquals(4, pc.receive().status);
			assertEquals(0x8000, pc.receive().command);
		}
	}

	@Test
	public void engineFailureClosesOnlyItsConnection() throws Exception {
		try (AgentClient pc = new AgentClient()) {
			// The length prefix 0xffff promises far more bytes than the single one sent. The test
			// expects this connection to be closed, so receive() throws.
			pc.send(604, new byte[] { (byte) 0xff, (byte) 0xff, 'a' });
			pc.receive();
			fail("connection kept");
		} catch (IOException expected) {
		}
		// A fresh connection still works, so the failure ended only the connection that caused it.
		try (AgentClient pc = new AgentClient()) {
			assertEquals(0, pc.call(0).status);
		}
	}

	@Test
	public void entryIdsAndMediaUris() {
		Media.EntryId member = new Media.EntryId(33, true, "7", 5);
		// Traced from these values: type 33 is 0x21, the external flag adds "01", and then the
		// data id and bucket follow, each after a colon.
		assertEquals("2101:5:7", member.encode());
		Uri uri = MediaUtils.getMediaUri(Media.EntryId.decode("2101:5:7"));
		assertEquals(MediaStore.Audio.Playlists.Members.getContentUri("external", 7).buildUpon().appendPath("5").build(), uri);
		Media.EntryId back = MediaUtils.getEntryIdFromUri(uri);
		assertEquals("2101:5:7", back.encode());

		// "a00" gives type 10 with the external flag clear, "ff" gives data id 255, and the empty
		// bucket part decodes to null.
		Media.EntryId pic = Media.EntryId.decode("a00:ff:");
		assertEquals(10, pic.mType);
		assertFalse(pic.mIsExternal);
		assertEquals(255, pic.mDataId);
		assertNull(pic.mBuckId);
		assertEquals("a00:ff:", MediaUtils.getEntryIdFromUri(MediaUtils.getMediaUri(pic)).encode());
		// A Uri under the external_primary volume still decodes as external.
		assertTrue(MediaUtils.getEntryIdFromUri(Uri.parse("content://media/external_primary/video/media/3")).mIsExternal);

		assertNull(Media.EntryId.decode("zz"));
		// An id with an empty data id part gives no Uri.
		assertNull(MediaUtils.getMediaUri(Media.EntryId.decode("a01::123")));
		assertNull(MediaUtils.getEntryIdFromUri(null));
	}
}
