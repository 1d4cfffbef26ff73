/*
 * Process-wide singleton cache that keeps at most one object per class key, with every access made
 * under the map's lock.
 */
package za.co.jalravia.domains;

import java.util.HashMap;

public class DomainRepository {
	private static final DomainRepository THE_INSTANCE = new DomainRepository();
	
	private HashMap<Class<?>, Object> domainCache = new HashMap<>();
	
	private DomainRepository(){
	}
	
	public static final DomainRepository getInstance(){
		return THE_INSTANCE;
	}
	
	/**
	 * Removes the entry, so a second pop for the same class returns null.
	 */
	public Object popCache(Class<?> key){
		synchronized (domainCache) {
			return domainCache.remove(key);
		}
	}
	
	/**
	 * Reads under the lock that pushCache and popCache take.
	 */
	public Object peek(Class<?> key) {
		synchronized (domainCache) {
			return domainCache.get(key);
		}
	}
	
	/**
	 * Replaces any object already stored for that class.
	 */
	public void pushCache(Class<?> key, Object data){
		synchronized(domainCache){
			domainCache.put(key, data);
		}
	}
}
