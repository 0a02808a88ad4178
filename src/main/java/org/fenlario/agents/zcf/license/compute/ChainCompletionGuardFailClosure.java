/*
 * Lets an AspectJ around advice proceed into ChainCompletion.guardFail, with the completion taken
 * from the run arguments and the error code from captured state.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.header.errorcode.ErrorCode;

public class ChainCompletionGuardFailClosure extends AroundClosure{

	public ChainCompletionGuardFailClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ChainCompletion.guardFail((ChainCompletion)args[0], (ErrorCode)state[1]);
		return null;
	}
}
