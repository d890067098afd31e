// Stands in for the device's memory-mapped reads of an APK (Os.mmap wrapped in libcore's
// DirectByteBuffer), which Robolectric lacks, so that Android's own APK Signature Scheme v2/v3
// verifier runs when PackageManager.getPackageArchiveInfo is asked for signatures. It reads the
// same byte range with a positional FileChannel read and feeds it to the real digester.
package update;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedApkShadow {
  private FileDescriptor fd;
  private long start, size;

  @Implementation
  protected void __constructor__(FileDescriptor fd, long position, long size) { this.fd = fd; start = position; this.size = size; }

  @Implementation
  protected long size() { return size; }

  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int length) throws Exception {
    // Allocates the whole range on the heap at once, unlike the device's mapping, so a large
    // length needs that much memory.
    ByteBuffer buffer = ByteBuffer.allocate(length);
    // Not closed: the channel shares the verifier's descriptor, which the verifier closes.
    FileChannel channel = new FileInputStream(fd).getChannel();
    while (buffer.hasRemaining()) if (channel.read(buffer, start + offset + buffer.position()) < 0) throw new EOFException();
    buffer.flip();
    ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
  }
}
