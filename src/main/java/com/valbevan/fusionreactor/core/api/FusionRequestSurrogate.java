/*
 * Wraps a web-request transaction so callers can read its request details through a fixed
 * interface. The constructor accepts only a WebRequest-flavored transaction and keeps it in txn
 * alongside the superclass copy. Most getters read named properties, timings or aggregates from
 * txn. JDBC getters look at the deepest active child, and stream timings are read reflectively
 * from the StreamData property through runMethod.
 */
package com.valbevan.fusionreactor.core.api;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.IFusionRequestSurrogate;
import com.valbevan.fusionreactor.osgi.obfuscator.ObfuscatorHook;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is an access facade around a web request transaction.
 *
 */
public class FusionRequestSurrogate extends TransactionSurrogate implements IFusionRequestSurrogate
{
	// guaranteed by construction to be non-null and of the correct flavor.
	BaseTransaction	txn		= null;

	/**
	 * Set by the constructor but not read by any method shown.
	 */
	private ITransit	transit;
	
	/**
	 * Flavor the deepest active child must have before the jdbcGetRunningStatement* methods read
	 * from it; any other flavor gives null, or 0 for the start time.
	 */
	private static final String JDBC_REQUEST_FLAVOUR = "JDBCRequest";
	
	/**
	 * Value the StreamData timing getters treat as "never happened", reporting 0 instead of a
	 * negative offset.
	 */
	public static final long	DATE_UNSET 	= -1;
	public static final byte	NO_DATA		= -1;

	/**
	 * Wraps a transaction, which must be non-null and of flavor WebRequest.
	 *
	 * @param txn
	 * @param transit 
	 * @throws Exception
	 */
	public FusionRequestSurrogate(BaseTransaction txn, ITransit transit) throws Exception
	{
		// super(txn) runs first and throws IllegalArgumentException for a null txn.
		super(txn);
		
		this.transit = transit;

		if (txn == null)
			throw new Exception("Can't construct a surrogate from a null argument.");

		// Any flavor other than exactly WebRequest is refused with a checked Exception, so the
		// getters below can rely on web-request properties.
		if (!txn.getFlavor().equals("WebRequest"))
			throw new Exception("Transaction must have flavor WebRequest");

		this.txn = txn;
	}

	public long getFusionRequestId()
	{
		return txn.getPerFlavorTransactionId();
	}

	public URL getRequestUrl()
	{
		try
		{
			// A malformed or unparsable Url property prints the stack trace and yields null
			// instead of throwing.
			return new java.net.URL((String)txn.getPropertyUnsafe("Url"));
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public long getStartTimeMillis()
	{
		return txn.getStartTime();
	}

	public long getRuntime()
	{
		return txn.getDuration();
	}

	public String getThread()
	{
		return txn.getThreadName();
	}

	public String getIpAddress()
	{
		return ObfuscatorHook.getObfuscator().obfuscate("", (String)txn.getPropertyUnsafe("ClientAddress"));
	}

	public String getMethod()
	{
		return (String) txn.getPropertyUnsafe("Request/Method");
	}
	
	public String jdbcGetRunningStatement()
	{
		// The running statement is the deepest active child only when that child is a JDBC
		// request; a web request with no JDBC work in progress yields null.
		BaseTransaction jdbcTxn = txn.getDeepestActiveChild();
		
		if(jdbcTxn.getFlavor().equals(JDBC_REQUEST_FLAVOUR))
		{
			return (String)jdbcTxn.getPropertyUnsafe("Statement");
		}
		
		return null;
	}
	
	public String jdbcGetRunningStatementDatasource()
	{
		BaseTransaction jdbcTxn = txn.getDeepestActiveChild();
		
		if(jdbcTxn.getFlavor().equals(JDBC_REQUEST_FLAVOUR))
		{
			return (String)jdbcTxn.getPropertyUnsafe("Name");
		}
		
		return null;
	}
	
	public long jdbcGetRunningStatementStartTimeMillis()
	{
		BaseTransaction jdbcTxn = txn.getDeepestActiveChild();
		
		if(jdbcTxn.getFlavor().equals(JDBC_REQUEST_FLAVOUR))
		{
			return jdbcTxn.getStartTime();
		}
		
		return 0;		
	}

	@Override
	public boolean getOutputCompressorState()
	{
		return ((Boolean)txn.getPropertyUnsafe("WasCompressed")).booleanValue();
	}

	@Override
	public String getCfid()
	{
		return (String)txn.getPropertyUnsafe("Cfid");
	}

	@Override
	public String getCftoken()
	{
		return (String)txn.getPropertyUnsafe("Cftoken");
	}

	@Override
	public String getJavaSessionId()
	{
		return (String)txn.getPropertyUnsafe("Jsessionid");
	}

	@Override
	public boolean wasQueued()
	{
		return ((Boolean)txn.getPropertyUnsafe("Queued")).booleanValue();
	}

	@Override
	public long getTimeOfDeath()
	{
		// A missing property reads as 0.
		Long r = (Long)txn.getPropertyUnsafe("/_FR/TOD");
		
		return r==null ? 0:r.longValue();
	}

	@Override
	public boolean isImmortal()
	{
		// A missing property reads as true.
		Boolean r = (Boolean)txn.getPropertyUnsafe("/_FR/IMMUNE");
		
		return r==null ? true:r.booleanValue();
	}

	@Override
	public long getRequestId()
	{
		return txn.getPerFlavorTransactionId();
	}

	@Override
	public String getRequestStatus()
	{
		// Called by reflection on the runtime class of txn, so the value comes from whatever
		// public lcDecodeStatusLog that class exposes; on lookup or call failure the result is
		// null.
		return (String)runMethodNullary(txn, "lcDecodeStatusLog");
	}

	@Override
	public String getCrashProtection()
	{
		return (String)runMethodNullary(txn, "lcGetCrashProtection");
	}

	@Override
	public int getCrashProtectionStatus()
	{
		return ((Integer)runMethodNullary(txn, "lcGetStatus")).intValue();
	}

	@Override
	public long getExecutionTime()
	{
		return txn.getDuration();
	}

	@Override
	public String getQueryString()
	{
		return (String)txn.getPropertyUnsafe("QueryString");
	}

	@Override
	public int getStatusCode()
	{
		return ((Integer)txn.getPropertyUnsafe("StatusCode")).intValue();
	}

	@Override
	public long getThreadCpuTime()
	{
		return ((Long)txn.getPropertyUnsafe("ThreadCpuTimeAsLong")).longValue();
	}

	@Override
	public long jdbcTotalQueryCount()
	{
		return 0;
	}

	/**
	 * Total is the largest exec time plus the summed result times, e.g. max 40 and sum 15 give 55.
	 * With no exec aggregate the result is 0 even if result times exist.
	 */
	@Override
	public long jdbcTotalTime()
	{
		Aggregate execTime = txn.getAggregate("jdbc.exec.time");
		Aggregate resultTime = txn.getAggregate("jdbc.result.time");

		if (execTime != null) {
			if(resultTime != null) {
				return execTime.getMax() + resultTime.getSum();
			} else {
				return execTime.getMax();
			}
		}

		return 0;
	}

	@Override
	public long jdbcTotalExecutionTime()
	{
		// Uses the largest single exec time, not the sum of all exec times.
		Aggregate ag = txn.getAggregate("jdbc.exec.time");
		
		if(ag != null)
		{
			return ag.getMax();
		}
		
		return 0;
	}

	@Override
	public long jdbcTotalRows()
	{
		// Rows are summed across all recorded JDBC calls; no aggregate means 0.
		Aggregate ag = txn.getAggregate("jdbc.row.count");
		
		if(ag != null)
		{
			return ag.getSum();
		}
		
		return 0;
	}

	@Override
	public long getBytes()
	{
		// The StreamData object is only known as Object here, so its byte count is fetched by
		// reflection.
		Object o = txn.getPropertyUnsafe("StreamData");
		
		if(o != null)
		{
			return ((Long)runMethodNullary(o, "getBytesTransferred")).longValue();
		}
		
		return 0;
	}

	@Override
	public long getTtfb()
	{
		Object o = txn.getPropertyUnsafe("StreamData");
		
		if(o != null)
		{
			long l = ((Long)runMethodNullary(o, "getDtsFirstByte")).longValue();
			
			// Converts an absolute timestamp to an offset from the request start, e.g. start 1000
			// and first byte 1250 give 250; a DATE_UNSET (-1) timestamp gives 0.
			return l==DATE_UNSET ? 0: l - getStartTimeMillis(); 
		}
		
		return 0;
		
	}

	@Override
	public long getTtlb()
	{
		Object o = txn.getPropertyUnsafe("StreamData");
		
		if(o != null)
		{
			long l = ((Long)runMethodNullary(o, "getDtsLastByte")).longValue();
			
			return l==DATE_UNSET ? 0: l - getStartTimeMillis(); 
		}
		
		return 0;
	}

	@Override
	public long getTimeOpened()
	{
		Object o = txn.getPropertyUnsafe("StreamData");
		
		if(o != null)
		{
			long l = ((Long)runMethodNullary(o, "getDtsOpenTime")).longValue();
			
			return l==DATE_UNSET ? 0: l - getStartTimeMillis(); 
		}
		
		return 0;
	}

	@Override
	public long getTimeClosed()
	{
		Object o = txn.getPropertyUnsafe("StreamData");
		
		if(o != null)
		{
			long l = ((Long)runMethodNullary(o, "getDtsCloseTime")).longValue();
			
			return l==DATE_UNSET ? 0: l - getStartTimeMillis(); 
		}
		
		return 0;
	}
	
	/**
	 * Shortcut for a public no-argument method call by name.
	 */
	private static Object runMethodNullary(Object target, String name)
	{
		return runMethod(target, name, null, null);
	}
	
	private static Object runMethod(Object target, String name, Class[] argClasses, Object[] args)
	{
		Method m;
		try
		{
			// getMethod finds only public methods, inherited ones included; null argClasses means
			// no parameters.
			m = target.getClass().getMethod(name, argClasses);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
				
		try
		{
			// Failures from the invoked method or from access checks are printed and turned into a
			// null result.
			return m.invoke(target, args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
