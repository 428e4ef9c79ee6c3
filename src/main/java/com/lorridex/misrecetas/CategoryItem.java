/*
 * Plain holder of five string fields: label, codrec, categoria, dificultad and estrellas. They are
 * filled through setters after the empty constructor; unset fields stay null and no value is
 * checked. The dificultad and estrellas accessors are package-private; the others are public.
 */
package com.lorridex.misrecetas;

class CategoryItem
{
	private String label;
	
	private String codrec;
	private String categoria;
	private String dificultad;
	private String estrellas;

	CategoryItem()
	{

	}
	
	public String getCategoria() 
	{
		return categoria;
	}	
		
	public String getCodrec()
	{
		return codrec;
	}
	
	String getDificultad()
	{
		return dificultad;
	}
	
	String getEstrellas()
	{
		return estrellas;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setCategoria(String categoria)
	{
		this.categoria = categoria;
	}
				
	public void setCodrec(String codrec)
	{
		this.codrec = codrec;
	}
	
	void setDificultad(String dificultad)
	{
		this.dificultad = dificultad;
	}
	
	void setEstrellas(String estrellas)
	{
		this.estrellas = estrellas;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}	
}
