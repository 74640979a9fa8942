/*
 * Splits a byte stream into lines: bytes are pulled from the InputStream in chunks of at most
 * BUFFER_SIZE into a list of segments, and a cursor (segment index plus offset) is moved past each
 * '\n'. readLine alternates between scanning the held segments and reading one more segment until
 * it finds a newline or the stream ends. It then copies the bytes between the old and new cursor
 * into one array and decodes them with the current encoding. Segments wholly behind the cursor are
 * then dropped, so the segment index restarts at 0 for the next line.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class BufferedReader {

	protected static final int BUFFER_SIZE = 40;

	private final InputStream inputStream;

	/**
	 * Holds byte[] segments in stream order; index 0 is the segment where the next line starts.
	 */
	private Vector segments = new Vector(10);

	private String readEncoding = "UTF-8";

	/**
	 * The cursor's segment index may equal segments.size() with offset 0 once every held byte has
	 * been scanned.
	 */
	private int currentSegmentIdx = 0;

	private int currentOffsetInSegment = 0;

	public BufferedReader(InputStream inputStream) {
		if (inputStream == null) {
			throw new IllegalArgumentException(
					"Argument inputStream may not be null");
		}
		this.inputStream = inputStream;
	}

	/**
	 * Returns the next line including its trailing '\n', the remaining bytes when the stream ends
	 * without a newline, or null once no bytes remain.
	 */
	public String readLine() throws IOException {
		String result = null;
		int startSegmentIdx = this.currentSegmentIdx;
		int startSegmentOffset = this.currentOffsetInSegment;
		boolean eolFound = false;
		boolean fileEndReached = false;
		while (!(eolFound = moveToNextEolInSegments())
				&& !(fileEndReached = !readNextSegment())) {
			// read more segments!
		}
		boolean emptyFile = this.segments.isEmpty();
		if (eolFound || (fileEndReached && !emptyFile)) {
			byte[] lineBytes = toByteArray(startSegmentIdx, startSegmentOffset,
					this.currentSegmentIdx, this.currentOffsetInSegment);
			result = new String(lineBytes, getReadEncoding());
			discardSegmentsTillCurrent();
		}
		System.out.println("BufferedReader.readLine: read " + result);
		return result;
	}

	/**
	 * Only whole segments before the cursor are removed; the offset stays valid because it is
	 * relative to the segment that becomes index 0.
	 */
	private void discardSegmentsTillCurrent() {
		for (int segmentIdx = 0; segmentIdx < this.currentSegmentIdx; segmentIdx++) {
			this.segments.removeElementAt(0);
		}
		this.currentSegmentIdx = 0;
	}

	/**
	 * The start position is inclusive and the end exclusive; an end index equal to segments.size()
	 * with offset 0 means up to the end of the last segment.
	 */
	private byte[] toByteArray(int startSegmentIdx, int startSegmentOffset,
			int endSegmentIdx, int endSegmentOffset) {
		if (startSegmentIdx < 0 || startSegmentIdx > this.segments.size()) {
			throw new IllegalArgumentException("startSegmentIdx must be between 0 and " + this.segments.size() + " (segments.size), is: " + startSegmentIdx);
		}
		if (endSegmentIdx < startSegmentIdx || endSegmentIdx > this.segments.size()) {
			throw new IllegalArgumentException("endSegmentIdx must be between startSegmentIdx and segments.size = <" + startSegmentIdx + ", " + this.segments.size() + "> but is: " + endSegmentIdx);
		}
		if (startSegmentIdx < this.segments.size()) {
			byte[] startSegment = (byte[]) this.segments.elementAt(startSegmentIdx);
			if (startSegmentOffset < 0 || startSegmentIdx >= startSegment.length) {
				throw new IllegalArgumentException("startSegmentOffset must be between 0 and " + startSegment.length + " (startSegment.length), is: " + startSegmentOffset);
			}
		}
		if (endSegmentIdx < this.segments.size()) {
			byte[] endSegment = (byte[]) this.segments.elementAt(endSegmentIdx);
			if (endSegmentOffset < 0 || endSegmentOffset > endSegment.length)
			{
				throw new IllegalArgumentException("endSegmentOffset must be between 0 and " + endSegment.length + " (endSegment.length), is: " + endSegmentOffset);
			}
		}
		// Example: start (0, 35), end (1, 5) with 40-byte segments gives 5 - 35 + 40 = 10 bytes.
		int length = endSegmentOffset - startSegmentOffset;
		for (int segmentIdx = startSegmentIdx; segmentIdx < this.segments.size() && segmentIdx < endSegmentIdx; segmentIdx++) {
			byte[] segment = (byte[]) this.segments.elementAt(segmentIdx);
			length += segment.length;
		}
		if (length < 0) {
			throw new IllegalStateException("Total length for bytes from <segments[" + startSegmentIdx + "] + " + startSegmentOffset + ", segments[" + endSegmentIdx + "] + " + endSegmentOffset + ") is " + length + ", which is not legal. Likely wrong input parameters?");
		}
		byte[] result = new byte[length];
		if (result.length > 0) {
			int currentResultOffset = 0;
			// For start (0, 35) and end (1, 5) on 40-byte segments, the first pass copies 5 bytes
			// from offset 35 and the second 5 bytes from offset 0.
			for (int segmentIdx = startSegmentIdx; segmentIdx < this.segments.size() && segmentIdx <= endSegmentIdx; segmentIdx++) {
				byte[] segment = (byte[]) this.segments.elementAt(segmentIdx);
				int readOffset;
				if (segmentIdx == startSegmentIdx) {
					readOffset = startSegmentOffset;
				} else {
					readOffset = 0;
				}
				int readLength;
				if (startSegmentIdx == endSegmentIdx) {
					readLength = endSegmentOffset - startSegmentOffset;
				} else {
					if (segmentIdx == startSegmentIdx) {
						readLength = segment.length - startSegmentOffset;
					} else {
						if (segmentIdx == endSegmentIdx) {
							readLength = endSegmentOffset;
						} else {
							readLength = segment.length;
						}
					}
				}
				System.arraycopy(segment, readOffset, result, currentResultOffset, readLength);
				currentResultOffset += readLength;
			}
		}
		return result;
	}

	/**
	 * A newline at the last byte of a segment moves the cursor to offset 0 of the next segment,
	 * otherwise just past it, e.g. '\n' at 12 gives offset 13.
	 */
	private boolean moveToNextEolInSegments() {
		for (int i = this.currentSegmentIdx; i >= 0 && i < this.segments.size(); i++) {
			byte[] segment = (byte[]) this.segments.elementAt(i);
			int eolIdx = findEol(segment, this.currentOffsetInSegment);
			if (eolIdx >= 0) {
				if (eolIdx == segment.length - 1)
				{
					this.currentSegmentIdx = i + 1;
					this.currentOffsetInSegment = 0;
				}
				else {
					this.currentSegmentIdx = i;
					this.currentOffsetInSegment = eolIdx + 1;
				}
				return true;
			}
		}
		// With no newline, the cursor parks after all held segments so a newly read segment is
		// scanned next while the line still reaches back to its start.
		this.currentSegmentIdx = this.segments.size();
		this.currentOffsetInSegment = 0;
		return false;
	}

	private int findEol(byte[] haystack, int offset) {
		if (haystack == null) {
			throw new IllegalArgumentException("The byte array to search - haystack - may not be null.");
		}
		for (int i = offset; i < haystack.length; i++) {
			if (haystack[i] == '\n') {
				return i;
			}
		}
		return -1;
	}

	private boolean readNextSegment() throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int actualReadCount = this.inputStream.read(buffer);
		// A result of -1 or 0 counts as end of stream for readLine.
		if (actualReadCount <= 0) return false;
		// A short read is trimmed so each segment's length equals its real byte count, which
		// toByteArray adds up.
		if (actualReadCount < BUFFER_SIZE) {
			byte[] shrinkedBuffer = new byte[actualReadCount];
			System.arraycopy(buffer, 0, shrinkedBuffer, 0, actualReadCount);
			buffer = shrinkedBuffer;
		}
		segments.addElement(buffer);
		return true;
	}

	public String getReadEncoding() {
		return this.readEncoding;
	}

	public void setReadEncoding(String readEncoding) {
		if (readEncoding == null) {
			throw new IllegalArgumentException("readEncoding may not be null");
		}
		this.readEncoding = readEncoding;
	}

}
