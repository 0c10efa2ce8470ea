/*
 * Starts the gateway by loading optional external config and opening a MINA TCP acceptor. The
 * acceptor hands every session event to ServerIoHandler, which is backed by MsgHandlerServiceImpl.
 * It then runs TaskServiceImpl on a fixed pool, creates the MQTT service and, when switched on,
 * adds a UDP acceptor with its own handler. Any startup exception is logged and main returns
 * without the listening message.
 */
package com.alrifen.iot.server;

import com.alrifen.iot.common.Config;
import com.alrifen.iot.mqtt.MqttService;
import com.alrifen.iot.serviceImpl.MsgHandlerServiceImpl;
import com.alrifen.iot.serviceImpl.TaskServiceImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.ExpiringSessionRecycler;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainServer {

    public static Logger LOGGER = null;

    /**
     * Fifteen-thread pool used here for TaskServiceImpl; ProtocalYw queues its uploads on
     * MinaServer.threadPool instead.
     */
    public static ExecutorService threadPool = Executors.newFixedThreadPool(15);

    public static void main(String[] args) throws IOException {

        try {
            // Command-line arguments are applied before any Config value below is read.
            if (args != null && args.length > 0) {
                Config.loadExtenalConfig(args);
            }
            System.setProperty("lpmKey", Config.IOT_LPM_KEY);
            LOGGER = LoggerFactory.getLogger(MainServer.class);
            IoAcceptor acceptor = new NioSocketAcceptor();
            ServerIoHandler handler = new ServerIoHandler();
            // Set before bind, so the static service is in place when the first session event
            // arrives.
            ServerIoHandler.msgHandlerService = new MsgHandlerServiceImpl();
            acceptor.setHandler(handler);
            IoSessionConfig sessionConfig = acceptor.getSessionConfig();
            // Socket options: 2048-byte buffers, TCP keep-alive, linger 0 so close resets the
            // connection and drops unsent data, Nagle off, and a write timeout.
            if (sessionConfig instanceof SocketSessionConfig) {
                ((SocketSessionConfig) sessionConfig).setReceiveBufferSize(2048);
                ((SocketSessionConfig) sessionConfig).setReadBufferSize(2048);
                ((SocketSessionConfig) sessionConfig).setKeepAlive(true);
                ((SocketSessionConfig) sessionConfig).setSoLinger(0);
                ((SocketSessionConfig) sessionConfig).setTcpNoDelay(true);
                ((SocketSessionConfig) sessionConfig).setWriteTimeout(5000);
            }
            acceptor.bind(new InetSocketAddress(Config.IOT_PORT));

            threadPool.execute(new TaskServiceImpl());

            new MqttService();

            if (Config.IOT_UDP_SWITCH) {
                NioDatagramAcceptor acceptorUdp = new NioDatagramAcceptor();
                // UDP events run on an unbounded cached thread pool instead of the IO thread.
                acceptorUdp.getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));
                acceptorUdp.setHandler(new UdpSeverHandler());
                // The recycler drops idle UDP sessions once their time to live passes.
                acceptorUdp.setSessionRecycler(new ExpiringSessionRecycler(15 * 1000));
                DatagramSessionConfig sessionConfigUdp = acceptorUdp.getSessionConfig();
                sessionConfigUdp.setReuseAddress(true);
                sessionConfigUdp.setReceiveBufferSize(1024);
                sessionConfigUdp.setSendBufferSize(1024);
                acceptorUdp.bind(new InetSocketAddress(Config.IOT_UDP_PORT));
                LOGGER.info("udp server startup listening on port:" + Config.IOT_UDP_PORT);
            }

        } catch (Exception e) {
            // Uses LoggerFactory directly because LOGGER is still null if the failure came before
            // it was set; only the message is logged, not the stack trace.
            LoggerFactory.getLogger(MainServer.class).error("server startup error!" + e.getMessage());
            return;
        }
        LOGGER.info("tcp server startup listening on port:" + Config.IOT_PORT);
    }
}
