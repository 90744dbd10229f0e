/*
 * Stand-in for the vendor's logging facade com.teamcenter.mld.logging.Log (no published
 * package). It hands every call on to log4j 1.2.
 */
package com.teamcenter.mld.logging;

import org.apache.log4j.Logger;

public class Log
{
    private final Logger logger;

    public Log(Class clazz)
    {
        logger = Logger.getLogger(clazz);
    }

    public boolean isDebug()
    {
        return logger.isDebugEnabled();
    }

    public boolean isInfo()
    {
        return logger.isInfoEnabled();
    }

    public boolean isWarn()
    {
        return logger.isEnabledFor(org.apache.log4j.Level.WARN);
    }

    public void debug(String message)
    {
        logger.debug(message);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    public void warn(String message)
    {
        logger.warn(message);
    }

    public void error(String message)
    {
        logger.error(message);
    }

    public void fatal(String message)
    {
        logger.fatal(message);
    }
}
