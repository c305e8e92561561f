package com.telvorio.api.inject;

import com.telvorio.api.network.TelvoRioApi;

public class ApiProvider extends ObjectProvider<TelvoRioApi>
{
	private static TelvoRioApi instance;
	
	/**
	 * One TelvoRioApi shared by all providers, built on first use through newInstance so any
	 * injected replacement applies.
	 */
	public synchronized TelvoRioApi getInstance()
	{
		synchronized (ApiProvider.class)
		{
			if (instance == null)
				instance = newInstance();
			return instance;
		}
	}
	
	protected TelvoRioApi newInstance() {
		return newInstance(TelvoRioApi.class);
	}
}
