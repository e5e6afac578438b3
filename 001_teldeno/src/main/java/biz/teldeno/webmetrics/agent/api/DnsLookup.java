/*
 * Runs DNS lookups for every sub job of a job request with dnsjava and records IPs, errors,
 * durations and trace routes into a job result. run() passes each sub job through currentSubJob to
 * dnsLookup(), which resets per-lookup state, builds the resolver and calls lookup(). lookup()
 * checks the cache, sends a query, feeds the reply into the cache and hands the outcome to
 * processResponse(), which either finishes the sub job or calls follow() to chase a CNAME or DNAME
 * back into lookup(). The fields currentSubJob, currentSubResult, subJobDone, lookupIterations,
 * cache and resolver are shared by these calls, so one instance must not run two lookups at once.
 * lookupWithoutHeaderOps(), lookup3() and lookup1() build their own resolvers and do not use that
 * chain.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.util.TraceRoute;
import biz.teldeno.webmetrics.core.util.Log;
import biz.teldeno.webmetrics.runner.api.DnsLookupJobRequest;
import biz.teldeno.webmetrics.runner.api.DnsLookupJobRequest.DnsLookupSubJob;
import biz.teldeno.webmetrics.runner.api.DnsLookupJobResult;
import biz.teldeno.webmetrics.runner.api.DnsLookupJobResult.DnsLookupSubResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNAMERecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.NameTooLongException;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Holds one job's request and result plus the mutable state of the sub job being looked up; the
 * cache may be shared with other instances.
 */
public class DnsLookup {
	
	public DnsLookupJobRequest jobRequest; 
	public DnsLookupJobResult jobResult;
	
	/**
	 * When set, processResponse() hands it the DnsRecord list built from each successful answer
	 * set.
	 */
	private DnsLookupResponse scriptResponse;
	
	private static final Log LOG = new Log(DnsLookup.class);
	
	
	/**
	 * Set to true by processResponse() or follow() once a final outcome is recorded; lookup()
	 * checks it after the cache pass so a cache hit skips the network query.
	 */
	private boolean subJobDone = false;
	/**
	 * Counts alias hops taken by follow() for the current sub job; dnsLookup() resets it to zero.
	 */
	private int lookupIterations = 0;
	private Cache cache = null;
	private Resolver resolver;
	
	private DnsLookupSubJob currentSubJob;
	private DnsLookupSubResult currentSubResult;
	
	/**
	 * Uses the shared cache when one is given, otherwise creates a private one; either way
	 * dnsLookup() clears it at the start of every sub job, so a shared cache is emptied too.
	 */
	public DnsLookup(DnsLookupJobRequest request, Cache sharedCache) {
		this.jobRequest = request;
		this.jobResult = new DnsLookupJobResult(jobRequest);
		if(sharedCache != null){
			cache = sharedCache;
		}else{
			cache = new Cache(Type.A);
		}
	}
	
	public DnsLookupSubJob getCurrentSubJob() {
		return currentSubJob;
	}

	public void setCurrentSubJob(DnsLookupSubJob currentSubJob) {
		this.currentSubJob = currentSubJob;
	}

	public DnsLookupResponse getScriptResponse() {
		return scriptResponse;
	}

	public void setScriptResponse(DnsLookupResponse scriptResponse) {
		this.scriptResponse = scriptResponse;
	}
	
	/**
	 * Runs every sub lookup in order and merges each sub error into one job error string, then
	 * sets the job duration from the job result's start time.
	 */
	public void run() {
		
		//check for any issues with the job request
		if(this.jobRequest == null) {
			this.jobResult.setErrorType(ErrorType.NullRequest.code());
			this.jobResult.setErrorMessage("The request is null or invalid");
			return;
		}

		
		DnsLookupSubResult subResult = null;
		
		
		//go through each of the sub-requests
		for(DnsLookupSubJob subRequest : this.jobRequest.getLookups()) {
			
			// dnsLookup() takes no arguments and reads the sub job from this field, so it must be
			// set first.
			currentSubJob = subRequest;
			
			dnsLookup();

			// dnsLookup() leaves its outcome in currentSubResult, which is replaced on every call.
			subResult = currentSubResult;
			
			jobResult.addLookup(subResult);
			
			//set any error message on the job result
			if(subResult.getErrorMessage() != null && !subResult.getErrorMessage().equals("")) {
				// Errors are joined as "host: message" pairs, for example "a: x" followed by ", b:
				// y"; an existing message of length 0 or 1 is overwritten rather than appended to.
				if(jobResult.getErrorMessage() != null && jobResult.getErrorMessage().length() > 1) 
					jobResult.setErrorMessage(jobResult.getErrorMessage() + ", " + subResult.getHost() + ": " + subResult.getErrorMessage());					
				else 
					jobResult.setErrorMessage(subResult.getHost() + ": " + subResult.getErrorMessage());
			}
			
		}
		
		//set the total duration of all lookups
		jobResult.setDuration(new Date().getTime()-jobResult.getStartTime() );
	}

	/**
	 * Looks up DNS for the sub job held in currentSubJob.
	 * Puts the result into currentSubResult.
	 */
	
	public void dnsLookup(){
		
		// Per-sub-job state is reset so hop counts, the done flag and cached records from the
		// previous sub job cannot leak into this one.
		lookupIterations = 0;
		subJobDone = false;
		cache.clearCache();
		
		// Tells the UnknownHostException handler whether the failure came while building the
		// resolver from name server names or later during the lookup.
		boolean lookedUpNameServer = false;
		
		try {
			// The start time set here is overwritten in lookup() just before each network send.
			currentSubResult = new DnsLookupSubResult();
			currentSubResult.setExpectedIps(currentSubJob.getExpectedIps());
			currentSubResult.setHost(currentSubJob.getHost());
			currentSubResult.setStartTime(new Date().getTime());
			currentSubResult.setCheckAuthoritative(currentSubJob.isCheckAuthoritative());
			
			// A missing lookup type defaults to A, and the default is written back into the sub
			// job.
			if(currentSubJob.getLookupType() == null )
				currentSubJob.setLookupType("A");//by default set this to A
			
			//set any custom domains servers to query
			List<String> resNameServers = null;
			// The name server list is only for reporting: the resolver's system defaults are
			// listed when the sub job gives none.
			if (currentSubJob.getNameServers()==null || currentSubJob.getNameServers().size() < 1){
				resNameServers = new ArrayList<String>(Arrays.asList(ResolverConfig.getCurrentConfig().servers()));
			}else {resNameServers = currentSubJob.getNameServers();}	

			String resNs = null;
			
			// Joins the servers into one string, for example ns1 and ns2 become "ns1, ns2"; with
			// an empty list the reported value stays null.
			if(resNameServers != null && resNameServers.size() > 0) {
				resNs = resNameServers.get(0);
				for(int i = 1; i<resNameServers.size(); i++)						
					resNs += ", " + resNameServers.get(i);
			}
			
			currentSubResult.setName_server(resNs);
			
			if(currentSubJob.getNameServers() != null && currentSubJob.getNameServers().size() > 0) {				
				String[] ns = currentSubJob.getNameServers().toArray(new String[currentSubJob.getNameServers().size()]);
				// Building an ExtendedResolver from names can throw UnknownHostException when a
				// name server cannot be resolved, which is why the flag is set only after this
				// step.
				resolver = new ExtendedResolver(ns);						
			}
			else
				resolver = new ExtendedResolver();
		
			// The timeout that follows is given as 0 seconds plus the job timeout in milliseconds;
			// a timeout of 0 or less keeps the resolver default.
			lookedUpNameServer = true;

			//set any custom timeouts if any
			if(jobRequest.getTimeout() > 0)
				resolver.setTimeout(0, jobRequest.getTimeout());

			
			//now build the message and send the request
			Message m = new Message();
			Header h = new Header();
			h.setOpcode(Opcode.QUERY);


			//set the recursion flag to true
			h.setFlag(Flags.RD);


			m.setHeader(h);
		
			// The host is parsed and the root label appended so the query name is absolute.
			Name nme = Name.fromString(currentSubJob.getHost());
			nme = Name.concatenate(nme, Name.root);     

			lookup(nme);

			// The measured duration is capped at the job timeout. Exceeding it counts as a timeout
			// only when no other error was already recorded. A timeout of 0 means none is set, so
			// no cap applies.
			if(this.jobRequest.getTimeout() > 0 && currentSubResult.getDuration() > this.jobRequest.getTimeout()) {
				currentSubResult.setDuration(jobRequest.getTimeout());
				if(currentSubResult.getErrorType() == null){
					currentSubResult.setErrorType(ErrorType.ConnectionTimeOut.code());
					currentSubResult.setErrorMessage("Request timed out");
					currentSubResult.setErrorTraceRoute(TraceRoute.trace(currentSubJob.getHost()));
				}
			}
		} 
		catch (UnknownHostException exception) {
			// Reports an unknown host when the resolver was already built, otherwise reports that
			// a name server's IP could not be resolved.
			if(lookedUpNameServer) {
				currentSubResult.setErrorType(ErrorType.UnknownHostException.code());
				currentSubResult.setErrorMessage("ERROR: Unknown host '" + exception.getMessage() + "'");
			} else {
				currentSubResult.setErrorType(ErrorType.UnknownHostNameServerException.code());
				currentSubResult.setErrorMessage("ERROR: Unable to resolve ip for name server: '" + exception.getMessage() + "'");
			}
		} 
		catch (TextParseException e) {
			currentSubResult.setErrorType(ErrorType.ParseError.code());
			currentSubResult.setErrorMessage("ERROR: Cannot parse text :" + e);
		}		
		catch (NameTooLongException e) {
			currentSubResult.setErrorType(ErrorType.NameTooLongException.code());
			currentSubResult.setErrorMessage("ERROR: Name too long :" + e);
		}

		catch (Exception e) {					
			// Any other exception, including runtime ones thrown while checking expected IPs, is
			// recorded as an internal error and a trace route to the host is attempted.
			currentSubResult.setErrorType(ErrorType.InternalException.code());
			currentSubResult.setErrorMessage(" Internal Error :" + e);
			try {
				currentSubResult.setErrorTraceRoute(TraceRoute.trace(currentSubJob.getHost()));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	
	/**
	 * Resolves one name, first from the cache and then over the network, and follows aliases
	 * through processResponse() and follow(); each follow() hop re-enters here.
	 */
	private void lookup(Name current) {

		// credibility 3: normal
		SetResponse setResponse = cache.lookupRecords(current, Type.value(currentSubJob.getLookupType()), 3);

		// On a cache miss none of processResponse()'s branches apply, so subJobDone stays false
		// and the query below is sent.
		processResponse(current, setResponse);

		//if we're done
		if(subJobDone)
			return;    	
	
	
		Record question = Record.newRecord(current, Type.value(currentSubJob.getLookupType()), DClass.IN);
		Message query = Message.newQuery(question);
		Message response = null;

		try {
			// The start time is reset before each send, so on an alias chain the duration reflects
			// the last query only.
			currentSubResult.setStartTime((new Date()).getTime());		
			response = resolver.send(query);
			currentSubResult.setDuration((new Date()).getTime() - currentSubResult.getStartTime() );   

			//if we need to check for authoritative nameservers
			if(currentSubJob.isCheckAuthoritative()) {   			
				// When an authoritative answer is required, a reply without the AA flag ends the
				// lookup with an error and is not added to the cache.
				if(!response.getHeader().getFlag(Flags.AA)) {
					LOG.fine("ERROR: Non-Authoritative Response for Authoritative Request for host '" + currentSubJob.getHost() + "'");
					currentSubResult.setErrorType(ErrorType.NonAuthoritative.code());
					currentSubResult.setErrorMessage("ERROR: Non-Authoritative Response for Authoritative Request for host '" + currentSubJob.getHost() + "'");
					return;		   			
				} 
				else
					LOG.fine(currentSubJob.getNameServers().toString() +" is Authoritative for host: " + currentSubJob.getHost());		   			
			}
		} 
		catch (IOException e) {  
			// Any send failure records the job timeout as the duration.
			currentSubResult.setDuration(jobRequest.getTimeout());
			try{
				// SocketTimeoutException is a subclass of InterruptedIOException, so it must be
				// tested first to be reported as a timeout rather than an interruption.
				if(e instanceof SocketTimeoutException) {
					currentSubResult.setErrorType(ErrorType.ConnectionTimeOut.code());
					currentSubResult.setErrorMessage("Request timed out");
					currentSubResult.setErrorTraceRoute(TraceRoute.trace(currentSubJob.getHost()));
				}
				else if(e instanceof InterruptedIOException) {
					currentSubResult.setErrorType(ErrorType.InterruptedIOException.code());
					currentSubResult.setErrorMessage("IO interrupted");
					currentSubResult.setErrorTraceRoute(TraceRoute.trace(currentSubJob.getHost()));
				}
				else {
					currentSubResult.setErrorType(ErrorType.NetworkError.code());
					currentSubResult.setErrorTraceRoute(TraceRoute.trace(currentSubJob.getHost()));
					if(e.getMessage() == null )
						currentSubResult.setErrorMessage(String.format("Network error: %s", e.getClass().getCanonicalName()));
					else
						currentSubResult.setErrorMessage(String.format("Network error: %s", e.getMessage()));
				}
				return;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			
		}

		int rcode = response.getHeader().getRcode();

		// Only NOERROR and NXDOMAIN replies go on to the cache; for example a SERVFAIL reply is
		// reported as a bad response with the text "SERVFAIL".
		if(rcode != Rcode.NOERROR && rcode != Rcode.NXDOMAIN) {
			currentSubResult.setErrorType(ErrorType.BadResponse.code());
			currentSubResult.setErrorMessage(Rcode.string(rcode));
			return;
		}

		// A reply whose question differs from the one sent is rejected before it can be added to
		// the cache.
		if(!query.getQuestion().equals(response.getQuestion())) {
			currentSubResult.setErrorType(ErrorType.QueryResponseMismatch.code());
			currentSubResult.setErrorMessage("response does not match query");
			try {
				currentSubResult.setErrorTraceRoute(TraceRoute.trace(currentSubJob.getHost()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		// addMessage() returns the outcome for the reply's question; when it returns null the
		// cache is queried directly for the same name and type.
		setResponse = cache.addMessage(response);

		if(setResponse == null)
			setResponse = cache.lookupRecords(current,  Type.value(currentSubJob.getLookupType()), 3);

		processResponse(current, setResponse);
	}

	/**
	 * Turns a cache outcome into the sub result: a successful answer is checked against expected
	 * IPs, NXDOMAIN and NXRRSET end the sub job, and CNAME or DNAME redirects go to follow().
	 */
	private void processResponse(Name name, SetResponse response) {
		if(response.isSuccessful()) {
			// Records from all answer sets are flattened into one list before they are matched.
			RRset[] rrsets = response.answers();

			List l = new ArrayList();
			for (int i = 0; i < rrsets.length; i++) {
				for (Iterator it = rrsets[i].rrs(); it.hasNext();)
					l.add(it.next());

			}

			// Keyed and valued by each record's rdata text, so identical rdata from several
			// records appears once in the final IP list.
			HashMap ipMap = new HashMap();
			Record answers[] = (Record[]) l.toArray(new Record[l.size()]);
			List<DnsRecord> dnsRec = new ArrayList<DnsRecord>();
			
			for (Record a : answers) {
				ipMap.put(a.rdataToString(), a.rdataToString());
				DnsRecord subRecord =  new DnsRecord();
				subRecord.setTTL(a.getTTL());
				subRecord.setDetails(a.toString());
				subRecord.setName(a.rdataToString());
				dnsRec.add(subRecord);
						
				LOG.fine("Alt rdata is : " + a.rdataToString()); 
				LOG.fine(" ttl is : " + a.getTTL());
				LOG.fine(" dClass is : " + a.getDClass());
				
			}
			
			if(scriptResponse != null){
				scriptResponse.setRecords(dnsRec);
			}
			
			
			
			// Each expected entry is tried as a CIDR block if it contains "/", then as a range if
			// it contains "-", then as an exact string; the first entry that matches any returned
			// value succeeds.
			List<String> expectedIPArray = currentSubJob.getExpectedIps();
			
			
			boolean expectedIpFound = false;
			if(expectedIPArray != null && expectedIPArray.size() > 0)
			{
						
			
					for(String expectedIP : expectedIPArray)
					{
						
						if(expectedIP.contains("/") && cidrComparison(expectedIP, ipMap)){
							expectedIpFound = true;
							break;
						}
						if(expectedIP.contains("-") && rangeCheck(expectedIP, ipMap)){
							expectedIpFound = true;
							break;
						}
						if(ipMap.get(expectedIP) != null){
							expectedIpFound = true;
							break;
						}
					}	
								
			}else{
				/* If no expected ips are provided, any returned answer is accepted */
				expectedIpFound = true;
			}
			
			// A mismatch is recorded as a failed lookup with a trace route, but the returned IPs
			// are still stored and the sub job is still marked done.
			if(!expectedIpFound) {
				currentSubResult.setErrorType(ErrorType.LookupFailed.code());
				currentSubResult.setErrorMessage("Expected IPs did not match lookedup IPs ");
				try {
					currentSubResult.setErrorTraceRoute(TraceRoute.trace(currentSubJob.getHost()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			currentSubResult.setIps(new ArrayList<String>(ipMap.values()));
			subJobDone = true;
			return;
		}


		else if(response.isNXDOMAIN()) {
			currentSubResult.setErrorType(ErrorType.NonExistentDomain.code());
			currentSubResult.setErrorMessage(currentSubJob.getHost()+ ": Host Not Found");
			subJobDone = true;
			return;
		} 
		else if(response.isNXRRSET()) {
			currentSubResult.setErrorType(ErrorType.NonExistentResourceRecordSet.code());
			currentSubResult.setErrorMessage("Type Not Found");
			subJobDone = true;
			return;
		} 
		else if(response.isCNAME()) {
			CNAMERecord cname = response.getCNAME();
			follow(cname.getTarget(), name);
		} 
		else if(response.isDNAME()) {
			DNAMERecord dname = response.getDNAME();
			try {
				follow(name.fromDNAME(dname), name);
			} 
			catch (NameTooLongException e) {
				currentSubResult.setErrorType(ErrorType.NameTooLongException.code());
				currentSubResult.setErrorMessage("Name too long");
				subJobDone = true;
				return;
			}
		}    
	}  

	/**
	 * Counts a hop and looks up the new name only while fewer than 6 hops have been taken and the
	 * name changes; for example the sixth redirect in a chain, or one pointing back to the same
	 * name, ends with a "CNAME loop" error even when the redirect is a DNAME.
	 */
	private void follow(Name name, Name oldname) {
		
		lookupIterations++;
		
		if (lookupIterations < 6 && !name.equals(oldname))
			lookup(name);
		else {
			currentSubResult.setErrorType(ErrorType.LookupFailed.code());
			currentSubResult.setErrorMessage("CNAME loop");
			subJobDone = true;
		}
	}

	/**
	 * This method can take in a DNS query and query the nameservers to get a list of IPs
	 * @param subRequest
	 */
	
	public DnsLookupJobResult.DnsLookupSubResult lookupWithoutHeaderOps(DnsLookupSubJob subRequest) {
		
		// Resolves with dnsjava's Lookup, which follows aliases itself, instead of the cache and
		// follow() chain; errors are written to the returned result.
		DnsLookupJobResult.DnsLookupSubResult result = new DnsLookupJobResult.DnsLookupSubResult();		
		try {						
			int reqType = Type.value(subRequest.getLookupType());			

			ExtendedResolver sr = null;
			if(subRequest.getNameServers() != null && subRequest.getNameServers().size() > 0)
				sr = new ExtendedResolver(subRequest.getNameServers().toArray(new String[subRequest.getNameServers().size()]));
			else
				sr = new ExtendedResolver();
			if(jobRequest.getTimeout() > 0)
				sr.setTimeout(0, jobRequest.getTimeout());

			// The host name is passed as parsed, without the root label that dnsLookup() appends.
			Lookup l = new Lookup(Name.fromString(subRequest.getHost()), reqType, DClass.IN );
			l.setResolver(sr);
			Date start = new Date();
			l.run();
			Date end = new Date();

			if(l.getResult() == Lookup.SUCCESSFUL) {
				subRequest.setHost(subRequest.getHost());
				HashMap ipMap = new HashMap();            	
				Record[] answers = l.getAnswers();
						
				for (Record a : l.getAnswers() ) {
					ipMap.put(a.rdataToString(), a.rdataToString());
			
					LOG.fine("rdata is : " + a.rdataToString()); 
					LOG.fine(" ttl is : " + a.getTTL());
					LOG.fine(" dClass is : " + a.getDClass());
					LOG.fine(" time taken in ms : "  +( end.getTime() - start.getTime()) );
					
				}

				List<String> expectedIPArray = subRequest.getExpectedIps();

				// Here every expected IP must appear exactly in the answers, and each one missing
				// appends its own "not found" note; CIDR and range forms are not checked.
				if(expectedIPArray != null)
				for(String expectedIP : expectedIPArray) {
					if(ipMap.get(expectedIP) == null) {
						result.setErrorType(ErrorType.LookupFailed.code());
						result.setErrorMessage(result.getErrorMessage() + expectedIP + " not found; " );
					}
				}

				result.setIps(new ArrayList<String>(ipMap.values()));

			} 
			else if(l.getResult() == Lookup.HOST_NOT_FOUND) {
				result.setErrorType(ErrorType.HostNotFound.code());
				result.setErrorMessage(l.getErrorString());		
				LOG.severe("Error occurred : " + l.getErrorString());
			}

			else if(l.getResult() == Lookup.TYPE_NOT_FOUND) {
				result.setErrorType(ErrorType.TypeNotFound.code());
				result.setErrorMessage(l.getErrorString());
				LOG.severe("Error occurred : " + l.getErrorString());
			}
			else if(l.getResult() == Lookup.UNRECOVERABLE && l.getErrorString().equalsIgnoreCase("referral")) {
					LOG.info("Inside Referral : " );
			}
			else {
				result.setErrorType(ErrorType.LookupFailed.code());
				result.setErrorMessage(l.getErrorString());
				LOG.severe("Error occurred : " + l.getErrorString());
			}

		} 
		catch (UnknownHostException exception) {

			LOG.severe( "ERROR: Cannot access '" + subRequest.getHost() + "'");
			// A name server that cannot be resolved is reported with the NullRequest error code.
			result.setErrorType(ErrorType.NullRequest.code());
			result.setErrorMessage("ERROR: Cannot access '" + subRequest.getHost() + "' " + exception);
		} 
		catch (TextParseException e) {
			result.setErrorType(ErrorType.ParseError.code());
			result.setErrorMessage("ERROR: Cannot parse text '" + e);
		}
		
		return result;
	}
	
    /**
     * Resolves the host through the platform resolver and only logs the addresses and timing; the
     * measured time covers both address calls.
     */
    public void lookup1(String host) {

    	try {
    	Date start = new Date();
        InetAddress inetAddress = InetAddress.getByName(host);
        InetAddress[] inetAddressArray = InetAddress.getAllByName(host);
        Date end = new Date();
        
        long timeTaken = end.getTime() - start.getTime();
        
        LOG.info(inetAddress.getHostName() + " " + inetAddress.getHostAddress());
        LOG.info("Time taken to DNS lookup " + timeTaken); 
         
        
        for (int i = 0; i < inetAddressArray.length; i++) {
        	LOG.info("--------------------------");
            LOG.info("Which Host:" + host + " #" + (i+1));
            LOG.info("Canonical Host Name:" + inetAddressArray[i].getCanonicalHostName());
            LOG.info("Host Name:" + inetAddressArray[i].getHostName());
            LOG.info("Host Address:" + inetAddressArray[i].getHostAddress());
        }
    	} catch (UnknownHostException exception) {
    		LOG.severe("ERROR: Cannot access '" + host + "'");
    	}
    	
    }
	
	
	/**
	 * Sends a single recursive query built from the sub job and reads the reply through a fresh
	 * cache, with no alias following; errors go to jobResult rather than the returned result.
	 */
	public DnsLookupJobResult.DnsLookupSubResult lookup3(DnsLookupSubJob subRequest) {
		
		DnsLookupJobResult.DnsLookupSubResult result = new DnsLookupJobResult.DnsLookupSubResult();	
		try {						
			int reqType = Type.value(subRequest.getLookupType());
			Record[] answers = null;


			ExtendedResolver sr = null;
			if(subRequest.getNameServers() != null && subRequest.getNameServers().size() > 0)
				sr = new ExtendedResolver(subRequest.getNameServers().toArray(new String[subRequest.getNameServers().size()]));
			else
				sr = new ExtendedResolver();
			if(jobRequest.getTimeout() > 0)
				sr.setTimeout(0, jobRequest.getTimeout());

			//now build the message and send the request
			Message m = new Message();
			Header h = new Header();
			h.setOpcode(Opcode.QUERY);
			h.setFlag(Flags.RD);

			m.setHeader(h);
		
			Name nme = Name.fromString(subRequest.getHost());            
			nme = Name.concatenate(nme, Name.root);         

			Record question = Record.newRecord(nme, reqType, DClass.IN);

			m.addRecord(question, Section.QUESTION);

			Message response = null;
			
			// The reply is sent with the header and question built above, so no cached data is
			// consulted.
			response = sr.send(m);
			Cache c = new Cache();
			SetResponse setResponse = c.addMessage(response);
			
			// When the reply is not a successful answer, the returned result carries neither IPs
			// nor an error.
			if(setResponse.isSuccessful()) {				
				RRset[] rrsets = setResponse.answers();

				List l = new ArrayList();
				for (int i = 0; i < rrsets.length; i++) {
					for (Iterator it = rrsets[i].rrs(); it.hasNext();)
						l.add(it.next());

				}
				 answers = (Record[]) l.toArray(new Record[l.size()]);

				
				result.setHost(subRequest.getHost());
				HashMap ipMap = new HashMap();            	

				for (Record a : answers) {
					ipMap.put(a.rdataToString(), a.rdataToString());
			
					LOG.info("Alt rdata is : " + a.rdataToString()); 
					LOG.info(" ttl is : " + a.getTTL());
					LOG.info(" dClass is : " + a.getDClass());
				}

				List<String> expectedIPArray = subRequest.getExpectedIps();

				// As in lookupWithoutHeaderOps(), each expected IP must match an answer exactly.
				if(expectedIPArray != null)
				for(String expectedIP : expectedIPArray) {
					if(ipMap.get(expectedIP) == null) {
						jobResult.setErrorType(ErrorType.LookupFailed.code());
						jobResult.setErrorMessage(jobResult.getErrorMessage() + expectedIP + " not found; " );
					}
				}

				result.setIps(new ArrayList<String>(ipMap.values()));
			}

		} 
		catch (UnknownHostException exception) {

			LOG.info( "ERROR: Cannot access '" + subRequest.getHost() + "'");
			jobResult.setErrorType(ErrorType.NullRequest.code());
			jobResult.setErrorMessage("ERROR: Cannot access '" + subRequest.getHost() + "' " + exception);
		} 
		catch (TextParseException e) {
			jobResult.setErrorType(ErrorType.ParseError.code());
			jobResult.setErrorMessage("ERROR: Cannot parse text '" + e);
		} 
		catch (IOException e) {			
			if(e instanceof InterruptedIOException) {
				jobResult.setErrorType(ErrorType.ConnectionTimeOut.code());
				jobResult.setErrorMessage("ERROR: Cannot parse text '" + e);
			}
			else {
				jobResult.setErrorType(ErrorType.NetworkError.code());
				jobResult.setErrorMessage("ERROR: Cannot parse text '" + e);
			}


		}
		
		return result;
	}
	

	
	public DnsLookupJobRequest getJobRequest() {
		return jobRequest;
	}

	public void setJobRequest(DnsLookupJobRequest jobRequest) {
		this.jobRequest = jobRequest;
	}

	public DnsLookupJobResult getJobResult() {
		return jobResult;
	}
	
	 // Compares expected_ip with ip's in ipMap using cidr range
     protected boolean cidrComparison(String addr, HashMap ipMap){  // pattern = 1.1.1.0/32
             
             // Returns true as soon as any looked-up value falls inside the CIDR block; a
             // malformed block makes SubnetUtils throw, which dnsLookup() reports as an internal
             // error.
             Iterator<String> ips = ipMap.values().iterator();

             LOG.info("Inside cidrComparison=" + addr);

             SubnetUtils utils = new SubnetUtils(addr);

             // include the network address and the broadcast address
             utils.setInclusiveHostCount(true);
             while(ips.hasNext()){
                     String ip = ips.next();
                     boolean isIncluded = utils.getInfo().isInRange(ip);
                     LOG.info("Is " + ip + " in range: " + isIncluded);
                     if(isIncluded){
                             return isIncluded;
                     }
             }

             return false;
     }

     // compares expected_ip with ip's in ipMap using a range given as "start-end"
     protected boolean rangeCheck(String addr, HashMap ipMap){
             
             Iterator<String> ips = ipMap.values().iterator();
             String[] parts = addr.split("-");
             
             if (parts.length != 2){
                     LOG.info("Incorrect format, abort for range: " + addr);
                     return false;
             }
             
             LOG.info("Inside rangeCheck=" + addr);

             long floor = 0;
             long ceil = 0;
             long ipToTest = 0;
             boolean isMatch = false;

             try {
                     // get the actual long to compare
                     floor = ipToLong(InetAddress.getByName(parts[0].trim()));
                     ceil = ipToLong(InetAddress.getByName(parts[1].trim()));
             
                     // go through each ip retrieved in the list and check against range
                     while(ips.hasNext()){
                             String ip = ips.next();
                             ipToTest = ipToLong(InetAddress.getByName(ip));
                             isMatch = ipToTest >= floor && ipToTest <= ceil; 
                     
                             LOG.info("is match for ip: " + ip + " : " + isMatch);

                             if(isMatch){
                                     return isMatch;
                             }
                     }      
             } catch(UnknownHostException e){
                     LOG.severe("rangeCheck failed due to:", e);
                     return false;
             }
             return false;

     }


     protected long ipToLong(InetAddress ip) {
        byte[] octets = ip.getAddress();
        long result = 0;
        for (byte octet : octets) {
            result <<= 8;
            // Masking with 0xff stops sign extension, so a byte such as 200 adds 200 rather than a
            // negative value.
            result |= octet & 0xff;
        }
        return result;
    }
}
