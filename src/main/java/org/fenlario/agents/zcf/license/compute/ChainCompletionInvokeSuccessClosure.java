/*
 * Lets an AspectJ around advice proceed into ChainCompletion.invokeSuccess, passing the completion
 * found in its first run argument.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;

public class ChainCompletionInvokeSuccessClosure extends AroundClosure{

	public ChainCompletionInvokeSuccessClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ChainCompletion.invokeSuccess((ChainCompletion)args[0]);
		return null;
	}
}
