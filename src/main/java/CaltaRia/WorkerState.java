/*
 * The two states a worker can be in: Idle or Busy.
 */
package CaltaRia;

public enum WorkerState
{
	Idle,
	Busy;
}
