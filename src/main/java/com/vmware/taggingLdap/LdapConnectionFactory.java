/*
 * Pools LDAP connections to the host described by a LotusLocator and hands each caller a dynamic
 * proxy over ILdapConnection instead of the raw connection. Pool entries are ConnectionInfo
 * wrappers created through createConnectionInternal, which retries connection-level failures. The
 * proxy turns close() into a return to the pool. Before forwarding any other call, it checks that
 * the connection has not idled past the limit and still points at the locator's current hostname,
 * and reconnects otherwise. The pool runs the same idle check when a connection is borrowed, so
 * stale idle entries are rejected there.
 */
package com.vmware.taggingLdap;

import com.vmware.sso.interop.ldap.ConnectErrorLdapException;
import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.InsufficientRightsLdapException;
import com.vmware.sso.interop.ldap.LdapException;
import com.vmware.sso.interop.ldap.ServerDownLdapException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class LdapConnectionFactory {

    private static final Log _log = LogFactory.getLog(LdapConnectionFactory.class);

    /**
     * Total connect tries per connection, counting the first: with 3, tries 1 and 2 fail and are
     * retried, and the third failure is rethrown; 0 or 1 means a single try.
     */
    private final int _connectMaxAttempts;
    /**
     * Seconds slept between connect tries.
     */
    private final int _connectRetryInterval;
    /**
     * Idle limit in seconds; a connection idle this long or longer counts as stale.
     */
    private final int _maxIdleInterval;
    private final int _maxPoolSize;
    /**
     * Seconds a borrower blocks when all pooled connections are in use, converted to milliseconds
     * for the pool.
     */
    private final int _maxWait;

    protected final LotusLocator _locator;
    private final GenericObjectPool<ConnectionInfo> _connPool;

    /**
     * One pooled entry: the raw connection, the host it was opened against, its last use time, and
     * the proxy currently lent out for it. The constructor connects at once, so a failed connect
     * makes the pool's makeObject fail.
     */
    private static class ConnectionInfo {
        private final LdapConnectionFactory _factory;

        private ILdapConnection _conn;
        private long _lastAccessTime;
        /**
         * Identity of the current proxy, so that only that proxy's close releases this entry.
         */
        private Object _holder;
        private String _hostname;

        private ConnectionInfo(LdapConnectionFactory factory) throws Exception {
            _factory = factory;

            LdapConnectionObj obj = _factory.createConnectionInternal();
            setConnectionImpl(obj.getILdapConnection());
            setLotusHostname(obj.getHostname());
        }

        /**
         * Used by the proxy handler when the connection is stale, points at an old host, or
         * failed. It closes the old connection first, then reconnects with the same retry rules
         * and refreshes the hostname and access time.
         */
        public void resetConnection() throws Exception {
            close();

            LdapConnectionObj obj = _factory.createConnectionInternal();
            setConnectionImpl(obj.getILdapConnection());
            setLotusHostname(obj.getHostname());
        }

        public void setLotusHostname(String hostname) {
            this._hostname = hostname;
        }

        public String getLotusHostname() {
            return this._hostname;
        }

        public void setHolder(Object holder) {
            _holder = holder;
        }

        public ILdapConnection getConnection() {
            return _conn;
        }

        public void updateAccessTime() {
            _lastAccessTime = System.nanoTime();
        }

        /**
         * Idle time is truncated to whole seconds before comparison: with a 300-second limit,
         * 299.9 s idle gives 299 and stays active, while 300.2 s gives 300 and is stale.
         */
        public boolean connectionActive() {
            long idleTimeNs = System.nanoTime() - _lastAccessTime;
            return _factory.isConnectionActive(TimeUnit.SECONDS
                    .convert(idleTimeNs, TimeUnit.NANOSECONDS));
        }

        /**
         * A holder that does not match is ignored, so a proxy closed twice, or closed after its
         * entry was lent to someone else, never returns the entry again. If the pool refuses the
         * entry, the raw connection is closed instead.
         */
        public void release(Object holder) {
            if (holder != _holder) {
                return;
            }

            try {
                _holder = null;
                _factory.releaseConnection(this);
            } catch (Exception e) {
                _log.warn("Failed to return connection to the pool", e);
                close();
            }
        }

        private void setConnectionImpl(ILdapConnection c) {
            _conn = c;
            updateAccessTime();
        }

        private void close() {
            LdapConnectionFactory.closeConnectionInternal(_conn);
        }
    }

    /**
     * The pool is built before the limits are assigned, which is harmless because its callbacks
     * read them only when connections are made or validated.
     */
    public LdapConnectionFactory(LotusLocator locator, int connectMaxAttempts,
            int connectRetryInterval, int maxIdleInterval, int maxPoolSize, int maxWait) {

        _log.info(String
                .format("Creating LDAP connection factory for Lotus host: %s port: %s"
                        + "maxConnectionAttemps: %s , connectRetryInterval: %s ,maxPoolSize %s , maxWait %s",
                        locator.getHostname(), locator.getPort(), connectMaxAttempts,
                        connectRetryInterval, maxPoolSize, maxWait));

        _locator = locator;
        _connPool = new GenericObjectPool<>(createPoolableConnectionFactory(this));
        _connectMaxAttempts = connectMaxAttempts;
        _connectRetryInterval = connectRetryInterval;
        _maxIdleInterval = maxIdleInterval;
        _maxPoolSize = maxPoolSize;
        _maxWait = maxWait;

        // Set poolConfig
        _connPool.setLifo(false);
        _connPool.setTestOnBorrow(true);
        _connPool.setMaxActive(_maxPoolSize);
        _connPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        _connPool.setMaxWait(_maxWait * 1000L);
    }

    /**
     * Any failure, including a pool wait timeout or a connect failure, becomes a RuntimeException
     * carrying only the cause's text. Callers must close the returned proxy to give the connection
     * back.
     */
    public ILdapConnection getConnection() throws RuntimeException {
        try {
            ConnectionInfo ci = _connPool.borrowObject();
            if (_log.isDebugEnabled()) {
                _log.debug(String.format("Got connection; %s", ci.getConnection()));
            }
            return createProxy(ci);
        } catch (Exception e) {
            _log.error("Failed to get LDAP Connection ", e);
            throw new RuntimeException(e.toString());
        }
    }

    public String getBaseDn() {
        return _locator.getBaseDn();
    }

    private class LdapConnectionObj {
        private ILdapConnection _iLdapConnection;
        private String _hostname;

        private LdapConnectionObj(ILdapConnection iLdapConnection, String hostname) {
            _iLdapConnection = iLdapConnection;
            _hostname = hostname;
        }

        private ILdapConnection getILdapConnection() {
            return _iLdapConnection;
        }

        private String getHostname() {
            return _hostname;
        }
    }

    /**
     * The hostname is reread from the locator on every try, so a changed host is picked up. Only
     * server-down and connect-error exceptions are retried, other LdapExceptions are rethrown at
     * once, and non-LDAP exceptions propagate unchanged.
     */
    private LdapConnectionObj createConnectionInternal() throws Exception {
        _log.info("Creating new connection");

        int maxAttempts = -1;
        int retryInterval = -1;
        for (int attemptNo = 0;; attemptNo++) {
            String hostname = _locator.getHostname();
            try {
                ILdapConnection conn = TaggingLdapUtils.getLdapConnection(_locator);
                _log.info(String.format("Created connection; %s at %s", conn, hostname));
                return new LdapConnectionObj(conn, hostname);
            } catch (LdapException e) {
                if (maxAttempts < 0) {
                    maxAttempts = _connectMaxAttempts;
                    retryInterval = _connectRetryInterval;
                }

                if (isConnectionException(e) && attemptNo + 1 < maxAttempts) {
                    _log.warn(String.format("Failed to connect to LDAP server at %s, "
                            + "will retry; attempt:%d of %d, delay:%d sec", hostname,
                            attemptNo + 1, maxAttempts, retryInterval), e);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ex) {
                        // The interrupt flag is restored and the loop goes on to the next try.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private static void closeConnectionInternal(ILdapConnection conn) {
        _log.info(String.format("Closing connection; %s", conn));
        conn.close();
    }

    private void releaseConnection(ConnectionInfo ci) throws Exception {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("Releasing connection; %s", ci.getConnection()));
        }
        _connPool.returnObject(ci);
    }

    /**
     * idleTime is in seconds, matching _maxIdleInterval.
     */
    private boolean isConnectionActive(long idleTime) {
        if (idleTime >= _maxIdleInterval) {
            return false;
        }
        return true;
    }

    /**
     * Pool callbacks: make opens a connected entry, validate applies the idle check, and destroy
     * closes the raw connection.
     */
    private static BasePoolableObjectFactory<ConnectionInfo> createPoolableConnectionFactory(
            final LdapConnectionFactory owner) {
        return new BasePoolableObjectFactory<ConnectionInfo>() {

            @Override
            public ConnectionInfo makeObject() throws Exception {
                return new ConnectionInfo(owner);
            }

            @Override
            public void destroyObject(ConnectionInfo ci) {
                closeConnectionInternal(ci.getConnection());
            }

            @Override
            public boolean validateObject(ConnectionInfo ci) {
                return ci.connectionActive();
            }
        };
    }

    /**
     * Every borrow gets a new proxy, registered as the entry's holder, so proxies from earlier
     * borrows can no longer release it.
     */
    private ILdapConnection createProxy(final ConnectionInfo connInfo) {
        Object proxy = Proxy.newProxyInstance(connInfo.getClass().getClassLoader(),
                new Class[] { ILdapConnection.class },
                createConnectionManagementHandler(connInfo, _locator));

        connInfo.setHolder(proxy);
        return (ILdapConnection) proxy;
    }

    private static InvocationHandler createConnectionManagementHandler(
            final ConnectionInfo connInfo, final LotusLocator locator) {
        return new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Any method named close is intercepted: the raw connection stays open and goes
                // back to the pool.
                if (method.getName().equals("close")) {
                    connInfo.release(proxy);
                    return null;
                }

                // A stale check also uses up an attempt. Trace: attempt 1 finds the connection
                // stale and reconnects; attempt 2 calls the method, and a failure there is thrown.
                // With a fresh connection, one connection-level or insufficient-rights failure
                // triggers a reconnect and one retry. Errors from resetConnection propagate to the
                // caller.
                int attemptNo = 0;
                while (true) {
                    attemptNo++;

                    if (connInfo.connectionActive()
                            && connInfo.getLotusHostname().equals(locator.getHostname())) {
                        try {
                            Object res = method.invoke(connInfo.getConnection(), args);
                            connInfo.updateAccessTime();
                            return res;
                        } catch (InvocationTargetException e) {
                            // The reflection wrapper is removed so the caller sees the LDAP
                            // exception itself.
                            Throwable targEx = e.getTargetException();

                            if (attemptNo >= 2) {
                                throw targEx;
                            }
                            if (!isConnectionException(targEx)
                                    && !(targEx instanceof InsufficientRightsLdapException)) {
                                throw targEx;
                            }
                        }
                    } else {
                        _log.info(String.format("Connection stale; %s", connInfo.getConnection()));
                    }

                    // stale or failed connection: reconnect and retry the call
                    connInfo.resetConnection();
                    _log.info("Retry LDAP call after reconnect");
                }
            }
        };
    }

    /**
     * Shared by connect retries and call retries to tell connection-level failures from other LDAP
     * errors.
     */
    private static boolean isConnectionException(Throwable t) {
        return t instanceof ServerDownLdapException || t instanceof ConnectErrorLdapException;
    }
}
