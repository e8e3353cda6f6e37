/*
 * Shared int constants, implicitly public static final, read by classes that use this interface.
 */
package t3.tasks.ui;

public interface TaskLimits
{
  int DEFAULT_LIMIT = 10;
  
  int RETRY_LIMIT = 3;
}
