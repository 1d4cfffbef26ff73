/*
 * Names the two log kinds, trip and expense, in an enum nested inside a serializable holder class.
 */
package za.co.jalravia.ui.logs;

import java.io.Serializable;

public class LogTypes implements Serializable{
	
	 public static enum Types
	    {
	        TRIP_LOG, EXPENSE_LOG;
	    }
}
