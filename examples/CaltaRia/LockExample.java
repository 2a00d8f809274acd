/*
 * Holds a cross-process write lock on the file named by the argument until Enter is pressed. The
 * lock is released in two steps, first the write lock and then the file lock.
 */
package CaltaRia;

/**
 * Takes the write lock on a file and holds it until Enter is pressed. Started a second time while
 * the first holds it, it waits up to five seconds and then says it was not granted.
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=CaltaRia.LockExample -Dexec.classpathScope=test -Dexec.args="/tmp/caltaria.lock"
 */
public class LockExample
{
	public static void main(String[] args) throws Exception
	{
		CrossProcessLock lock = new CrossProcessLock(CrossProcessLock.FILE, args[0]);
		try
		{
			// 5000 is the five-second wait from the class comment.
			lock.lockWrite(5000);
		}
		catch (FeedException e)
		{
			System.out.println(e.getMessage());
			// Returns at once, so the unlock calls below only run for a lock that was granted.
			return;
		}
		System.out.println("Holding the lock on " + args[0] + "; press Enter to release it.");
		System.in.read();
		lock.unlockWrite();
		lock.releaseFileLock();
	}
}
