/*
 * Holds one scheduled action: its type, command, timing, the flag and page it depends on, and its
 * gauge and colour-wheel values. The constructor turns the text fields for delay, repeat and flag
 * into numbers. clone builds a fresh copy from the stored values.
 */
package com.alterel.android;

public class EvroToAction
{
	int type;
	String command;
	double beginSec;
	int delay=0;
	String dev="";
	int repeat=-1;
	String logtype="";
	int dependentFlag=-1;
	int dependentFlagValue=-1;
	int dependentPage;
	String dropTarget;
	int GaugeValue;
	int WheelRValue;
	int WheelGValue;
	int WheelBValue;
	boolean alreadyRunning=false;
	double facetime;
	public int retryCount=0;
	boolean cancelled=false;
	boolean overrideCanProfiles=false;
	String df, dfv;

	public EvroToAction(int type, String command, String delay, String dev, String repeat, String df, String dfv, String logtype, double facetime, int dependentPage, String dropTarget, int GaugeValue, int WheelRValue, int WheelGValue, int WheelBValue)
	{
		this.type=type;
		this.command=command;
		this.facetime=facetime;
		this.dependentPage=dependentPage;
		this.dropTarget=dropTarget;
		this.GaugeValue=GaugeValue;
		this.WheelRValue=WheelRValue;
		this.WheelGValue=WheelGValue;
		this.WheelBValue=WheelBValue;
		this.df=df;
		this.dfv=dfv;
		this.beginSec=facetime;
		
		// Delay and repeat arrive in seconds and are stored as rounded milliseconds, so "1.5"
		// becomes 1500. An empty or unparseable string keeps the default, 0 for delay and -1 for
		// repeat. These strings, df, dfv and logtype must be non-null, because equals is called on
		// them.
		if(!delay.equals(""))
		try
		{
			this.delay=Math.round(Float.parseFloat(delay)*1000);
		}
		catch(NumberFormatException e){e.printStackTrace();}
			
		if(!repeat.equals(""))
		try
		{
			this.repeat=Math.round(Float.parseFloat(repeat)*1000);
		}
		catch(NumberFormatException e){e.printStackTrace();}
		
		// The raw df and dfv strings are kept so clone can pass them on. Their parsed values stay
		// -1 when blank or not an integer.
		if(!df.equals(""))
		try
		{
			this.dependentFlag=Integer.parseInt(df);
		}
		catch(NumberFormatException e){e.printStackTrace();}
		
		if(!dfv.equals(""))
		try
		{
			this.dependentFlagValue=Integer.parseInt(dfv);
		}
		catch(NumberFormatException e){e.printStackTrace();}
		
		if(!logtype.equals(""))
			this.logtype=logtype;
		
		this.dev=dev;
	}
	
	@Override
	public EvroToAction clone()
	{
		// Milliseconds go back to seconds strings (1500 becomes "1.5") for the constructor to
		// parse again, and beginSec is passed as facetime. retryCount, cancelled, alreadyRunning
		// and overrideCanProfiles restart at their defaults.
		return new EvroToAction(type, command, Float.toString(delay / 1000f), dev, Float.toString(repeat / 1000f), df, dfv, logtype, beginSec, dependentPage, dropTarget, GaugeValue, WheelRValue, WheelGValue, WheelBValue);
	}
	
	public void setOverrideCanProfiles() { overrideCanProfiles=true; }
}
