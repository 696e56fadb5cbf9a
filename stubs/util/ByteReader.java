// Compile-only stand-in for library internals (copied library code); nothing runs it.
package util;

public class ByteReader {
    public byte[] data;
    public int position;
    public int limit;
    public void wrap(byte[] data, int limit) {}
    public void setPosition(int position) {}
    public int bytesLeft() { return 0; }
    public void resize(int limit) {}
    public int readUnsignedByte() { return 0; }
    public int readUnsignedShort() { return 0; }
    public int readUnsignedInt24() { return 0; }
    public void skipBytes(int count) {}
    public void readBytes(byte[] buffer, int offset, int length) {}
}
