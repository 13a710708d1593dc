package com.melvonix.exchange;

import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's microphone and camera: Robolectric's MediaRecorder writes no file. Here a recording
 * that stops leaves a clip of silence, as long as the recording ran, in the output file and the
 * output format that were set: raw AMR-NB or AMR-WB, or a 3GPP or MPEG-4 file whose one track is
 * AMR-NB. Silence is AMR's NO_DATA frame, one byte for each 20 ms.
 */
@Implements(MediaRecorder.class)
public class HostRecorder extends ShadowMediaRecorder {
	private static final byte NO_DATA = 0x7c;
	private long started;

	@Override
	@Implementation
	protected void start() {
		super.start();
		started = System.currentTimeMillis();
	}

	@Override
	@Implementation
	protected void stop() {
		boolean recording = getState() == STATE_RECORDING;
		super.stop();
		if (recording) {
			int frames = (int) Math.max(1, (System.currentTimeMillis() - started) / 20);
			try (OutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath())
					: new FileOutputStream(getOutputFileDescriptor())) {
				out.write(clip(getOutputFormat(), frames));
			} catch (IOException e) {
				throw new IllegalStateException("the recording could not be written", e);
			}
		}
	}

	private static byte[] clip(int format, int frames) {
		byte[] silence = new byte[frames];
		Arrays.fill(silence, NO_DATA);
		switch (format) {
		case MediaRecorder.OutputFormat.AMR_NB:
			return join("#!AMR\n".getBytes(StandardCharsets.US_ASCII), silence);
		case MediaRecorder.OutputFormat.AMR_WB:
			return join("#!AMR-WB\n".getBytes(StandardCharsets.US_ASCII), silence);
		case MediaRecorder.OutputFormat.DEFAULT:
		case MediaRecorder.OutputFormat.THREE_GPP:
		case MediaRecorder.OutputFormat.MPEG_4:
			return isoFile(format == MediaRecorder.OutputFormat.MPEG_4 ? "mp42" : "3gp4", silence);
		default:
			throw new IllegalStateException("the host records no output format " + format);
		}
	}

	/** ftyp, mdat with the frames, moov with one AMR-NB track at 8000 Hz (160 samples a frame). */
	private static byte[] isoFile(String brand, byte[] frames) {
		int n = frames.length;
		byte[] ftyp = box("ftyp", ascii(brand), ints(0), ascii(brand), ascii("isom"));
		byte[] mdat = box("mdat", frames);
		int[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
		byte[] samr = box("samr", ints(0, 1, 0, 0, 0x00020010, 0, 8000 << 16),
				box("damr", ascii("host"), new byte[] { 0, 0, (byte) 0xff, 0, 1 }));
		byte[] stbl = box("stbl", box("stsd", ints(0, 1), samr), box("stts", ints(0, 1, n, 160)),
				box("stsc", ints(0, 1, 1, n, 1)), box("stsz", ints(0, 1, n)),
				box("stco", ints(0, 1, ftyp.length + 8)));
		byte[] minf = box("minf", box("smhd", ints(0, 0)),
				box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
		byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 8000, n * 160, 0x55c40000)),
				box("hdlr", ints(0, 0), ascii("soun"), ints(0, 0, 0), ascii("SoundHandler\0")), minf);
		byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, n * 20, 0, 0, 0, 0x01000000), ints(matrix), ints(0, 0));
		byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, n * 20, 0x10000, 0x01000000, 0, 0), ints(matrix),
				ints(0, 0, 0, 0, 0, 0, 2));
		return join(ftyp, mdat, box("moov", mvhd, box("trak", tkhd, mdia)));
	}

	private static byte[] box(String type, byte[]... parts) {
		byte[] content = join(parts);
		return join(ints(8 + content.length), ascii(type), content);
	}

	private static byte[] ints(int... values) {
		ByteBuffer out = ByteBuffer.allocate(4 * values.length);
		for (int v : values) {
			out.putInt(v);
		}
		return out.array();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}
}
