/*
 * Bridges the CompletionSingleCallAspect around advice to
 * ClientRegisterServerCompletion.invokeFail, taking the completion from run's arguments and the
 * error code from captured state.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.header.errorcode.ErrorCode;

public class ClientRegisterServerCompletionInvokeFailClosure extends AroundClosure{

	public ClientRegisterServerCompletionInvokeFailClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ClientRegisterServerCompletion.invokeFail((ClientRegisterServerCompletion)args[0], (ErrorCode)state[1]);
		return null;
	}
}
