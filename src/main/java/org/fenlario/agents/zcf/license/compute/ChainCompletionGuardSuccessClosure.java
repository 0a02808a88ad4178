/*
 * Lets an AspectJ around advice proceed into ChainCompletion.guardSuccess, passing the completion
 * it receives as its first argument.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;

public class ChainCompletionGuardSuccessClosure extends AroundClosure{

	public ChainCompletionGuardSuccessClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ChainCompletion.guardSuccess((ChainCompletion)args[0]);
		return null;
	}
}
