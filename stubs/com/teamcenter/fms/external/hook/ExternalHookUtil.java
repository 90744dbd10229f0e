/*
 * Stand-in for the vendor's file-server hook utility com.teamcenter.fms.external.hook.ExternalHookUtil
 * (no published package). No virus-scanner hook is installed here, so no error code maps to
 * scanner error information.
 */
package com.teamcenter.fms.external.hook;

public final class ExternalHookUtil
{
    private ExternalHookUtil()
    {
    }

    public static Object getScannerErrorInfoFromErrorCode(int errorCode)
    {
        return null;
    }
}
