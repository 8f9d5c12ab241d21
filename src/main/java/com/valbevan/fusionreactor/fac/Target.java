/*
 * Remote target holding a decoded URL, a count number and a composite hash. compareTo orders
 * targets by count number alone, so two targets with equal counts compare equal even when their
 * URLs differ.
 */
package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.URLUtils;

import java.net.URL;

/**
 * Encapsulates a remote target for FAC.
 * 
 */

public class Target implements Comparable
{
	private URL url;
	private int countNum;
	private long hash;
	
	public Target(URL url, int countNumber)
	{
		this.url = URLUtils.getDecodedUrl(url); 
		countNum = countNumber;
		// The hash is computed from the URL as passed in, not from the decoded copy stored in url.
		hash = URLUtils.getCompositeHashcode(url);
		
	}
	public URL getURL()
	{
		return url;
	}
	public long getHash(){return hash;}
	public int getCountNumber(){return countNum;}
	public int compareTo(Object otherTarget)
	{
		Target o = (Target) otherTarget;
		if (countNum<o.countNum)return -1;
		if (countNum>o.countNum)return 1;
		return 0;
	}
}
