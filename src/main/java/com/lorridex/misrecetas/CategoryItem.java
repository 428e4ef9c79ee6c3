package com.lorridex.misrecetas;

/**
 * Mutable bean of five strings. The constructor assigns nothing, so every field stays null until
 * its setter is called.
 */
class CategoryItem
{
	private String label;
	
	private String extra;
	private String hint;
	private String summary;
	private String key;

	CategoryItem()
	{

	}
	
	public String getHint() 
	{
		return hint;
	}	
		
	public String getExtra()
	{
		return extra;
	}
	
	String getSummary()
	{
		return summary;
	}
	
	String getKey()
	{
		return key;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setHint(String h)
	{
		this.hint = h;
	}
				
	public void setExtra(String e)
	{
		this.extra = e;
	}
	
	void setSummary(String s)
	{
		this.summary = s;
	}
	
	void setKey(String kk)
	{
		this.key = kk;
	}

	public void setLabel(String labe)
	{
		this.label = labe;
	}	
}
