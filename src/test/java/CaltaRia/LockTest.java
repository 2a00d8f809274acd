/*
 * Tests CrossProcessLock on a file, between this JVM and a child JVM started with this class's
 * main, and between two threads of one JVM. The child holds the write lock until its stdin closes,
 * which lets the parent first check that a timed lockRead fails and then that it succeeds after
 * the release. A last test checks that CachedResource hands out one lock per key and that a held
 * write lock blocks a read from another thread.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LockTest {

  /** The other process: takes the write lock on the file given, says so, and holds it until stdin ends. */
  public static void main(String[] args) throws Exception {
    // The lock must be taken before "locked" is printed, because the parent waits for that line
    // before it tries to lock.
    CrossProcessLock lock = new CrossProcessLock(CrossProcessLock.FILE, args[0]);
    lock.lockWrite();
    System.out.println("locked");
    System.out.flush();
    // Blocks until the parent closes the child's stdin, then releases the write lock and the file.
    System.in.read();
    lock.unlockWrite();
    lock.releaseFileLock();
  }

  @Test
  void fileLockIsHeldAcrossTwoProcesses() throws Exception {
    Path file = Files.createTempFile("caltaria", ".lock");
    // The child runs with the same java binary and class path, so it loads this same class.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process other = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "CaltaRia.LockTest", file.toString())
        .redirectErrorStream(true).start();
    try {
      assertEquals("locked", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
      CrossProcessLock lock = new CrossProcessLock(CrossProcessLock.FILE, file.toString());
      // The 200 ms timeout expires while the child holds the lock; the failure is thrown and also
      // recorded in getLockError.
      assertThrows(FeedException.class, () -> lock.lockRead(200));
      assertNotNull(lock.getLockError());
      other.getOutputStream().close();
      // After the child releases the lock, the wait of up to 5000 ms succeeds and the recorded
      // error is cleared.
      lock.lockRead(5000);
      assertNull(lock.getLockError());
      lock.unlockRead();
      lock.releaseFileLock();
    } finally {
      // In finally, so the child never outlives a failed test.
      other.destroy();
      Files.deleteIfExists(file);
    }
  }

  @Test
  void fileLockPassesBetweenTwoThreads() throws Exception {
    Path file = Files.createTempFile("caltaria", ".lock");
    // One lock object is used from two threads: the second thread waits up to 3000 ms, and the
    // main thread releases after about 100 ms.
    CrossProcessLock lock = new CrossProcessLock(CrossProcessLock.FILE, file.toString());
    lock.lockWrite();
    FeedException[] refused = new FeedException[1];
    Thread other = new Thread(() -> {
      try {
        lock.lockWrite(3000);
        lock.unlockWrite();
      } catch (FeedException e) {
        refused[0] = e;
      }
    });
    other.start();
    Thread.sleep(100);
    lock.unlockWrite();
    other.join();
    assertNull(refused[0]);
    lock.releaseFileLock();
    Files.deleteIfExists(file);
  }

  @Test
  void cachedResourcesShareOneLockPerKey() throws Exception {
    // Keys are trimmed and compared without case, so " Feeds/Orders " and "feeds/orders" give the
    // same instance.
    CrossProcessLock lock = new CachedResource(" Feeds/Orders ", null).getOrCreateEntry();
    assertSame(lock, new CachedResource("feeds/orders", null).getOrCreateEntry());
    assertNotSame(lock, new CachedResource("feeds/other", null).getOrCreateEntry());
    lock.lockWrite();
    FeedException[] refused = new FeedException[1];
    Thread other = new Thread(() -> {
      try {
        // The read lock is refused within 100 ms while the main thread holds the write lock on the
        // same instance.
        lock.lockRead(100);
      } catch (FeedException e) {
        refused[0] = e;
      }
    });
    other.start();
    other.join();
    assertNotNull(refused[0]);
    lock.unlockWrite();
  }
}
