// Stand-in for Mob's SMS SDK cn.smssdk.EventHandler: receives SMSSDK's events, on a worker thread
// (never the UI thread). On an error result, data is a Throwable saying why.
package cn.smssdk;

public abstract class EventHandler {

	public abstract void afterEvent(int event, int result, Object data);
}
