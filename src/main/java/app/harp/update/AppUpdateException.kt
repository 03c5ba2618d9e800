/*
 * Carries an AppUpdateMachine.Failure so callers can branch on its kind.
 */
package app.harp.update

import app.harp.enginecore.AppUpdateMachine

class AppUpdateException(val failure: AppUpdateMachine.Failure, cause: Throwable? = null) :
    Exception(failure.toString(), cause)
