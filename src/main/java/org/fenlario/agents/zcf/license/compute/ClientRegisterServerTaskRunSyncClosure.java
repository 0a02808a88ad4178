/*
 * Lets the AsyncBackupAspect around advice proceed into ClientRegisterServerTask.runSync, with the
 * task from the run arguments and the chain from captured state.
 */
package org.fenlario.agents.zcf.license.compute;

import org.aspectj.runtime.internal.AroundClosure;
import org.fenlario.core.thread.SyncTaskChain;

public class ClientRegisterServerTaskRunSyncClosure extends AroundClosure{

	public ClientRegisterServerTaskRunSyncClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		ClientRegisterServerTask.runSync((ClientRegisterServerTask)args[0], (SyncTaskChain)state[1]);
		return null;
	}
}
