/*
 * Lets an AspectJ around advice proceed into ChainCompletion.invokeFail, with the completion from
 * the run arguments and the error code from captured state.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.header.errorcode.ErrorCode;

public class ChainCompletionInvokeFailClosure extends AroundClosure{

	public ChainCompletionInvokeFailClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ChainCompletion.invokeFail((ChainCompletion)args[0], (ErrorCode)state[1]);
		return null;
	}
}
