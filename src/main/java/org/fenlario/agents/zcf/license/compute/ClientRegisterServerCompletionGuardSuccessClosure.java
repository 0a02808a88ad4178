/*
 * Bridges the AsyncBackupAspect around advice to ClientRegisterServerCompletion.guardSuccess,
 * casting the first run argument to the completion it calls.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;

public class ClientRegisterServerCompletionGuardSuccessClosure extends AroundClosure{

	public ClientRegisterServerCompletionGuardSuccessClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ClientRegisterServerCompletion.guardSuccess((ClientRegisterServerCompletion)args[0]);
		return null;
	}
}
