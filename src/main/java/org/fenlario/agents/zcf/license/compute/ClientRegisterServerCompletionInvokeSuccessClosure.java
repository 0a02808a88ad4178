/*
 * Bridges the CompletionSingleCallAspect around advice to
 * ClientRegisterServerCompletion.invokeSuccess, casting the first run argument to the completion
 * it completes.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;

public class ClientRegisterServerCompletionInvokeSuccessClosure extends AroundClosure{

	public ClientRegisterServerCompletionInvokeSuccessClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ClientRegisterServerCompletion.invokeSuccess((ClientRegisterServerCompletion)args[0]);
		return null;
	}
}
