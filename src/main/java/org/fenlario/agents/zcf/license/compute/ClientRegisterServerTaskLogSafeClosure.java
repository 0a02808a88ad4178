/*
 * Lets the LogSafeAspect around advice proceed into ClientRegisterServerTask.runLogSafe, with the
 * task from the run arguments and the chain from captured state.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.core.thread.SyncTaskChain;

public class ClientRegisterServerTaskLogSafeClosure extends AroundClosure{

	public ClientRegisterServerTaskLogSafeClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ClientRegisterServerTask.runLogSafe((ClientRegisterServerTask)args[0], (SyncTaskChain)state[1]);
		return null;
	}
}
