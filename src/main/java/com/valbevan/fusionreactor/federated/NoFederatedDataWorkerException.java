/*
 * ServerStatus.isConnected throws this checked exception when the federated data manager gives no
 * worker; each constructor just forwards to Exception.
 */
package com.valbevan.fusionreactor.federated;

public class NoFederatedDataWorkerException
		extends Exception
{

	public NoFederatedDataWorkerException()
	{
		super();
	}

	public NoFederatedDataWorkerException( String message )
	{
		super( message );
	}

	public NoFederatedDataWorkerException( Throwable cause )
	{
		super( cause );
	}

	public NoFederatedDataWorkerException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
