/*
 * Counts in-flight work through countUp and countDown. await checks the count every 50 ms and
 * returns true once it is zero or below, or false after the deadline.
 */
package biz.teldeno.webmetrics.agent.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestLock {
	AtomicInteger count =  new AtomicInteger();
	
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException{
		long end = System.currentTimeMillis() + unit.toMillis(timeout);
		while (count.get() > 0){
			Thread.sleep(50);
			if (System.currentTimeMillis() > end){
				return false;
			}
		}
		return true;
	}
	
	public void countDown(){
		count.decrementAndGet();
	}
	
	public void countUp(){
		count.incrementAndGet();
	}
	
}
