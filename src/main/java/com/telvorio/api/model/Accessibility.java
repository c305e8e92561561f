/*
 * JSONifiable model with public text fields and a confirm-button flag, reporting its own log tag.
 */
package com.telvorio.api.model;

public class Accessibility extends JSONifiable
{
	public boolean showConfirmBtn;
	public String body;
	public String header;
	public String confirmBtnText;
	public String cancelBtnText;


	@Override
	protected String getLogTag()
	{
		return "Accessibility";
	}
}
