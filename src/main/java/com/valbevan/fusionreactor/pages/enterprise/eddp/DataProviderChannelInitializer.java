package com.valbevan.fusionreactor.pages.enterprise.eddp;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.osgi.service.log.LogService;

/**
 * ChannelInitializer takes care of the SSL handshake and initializes the pipeline for the ED tunnel connection.
 */
class DataProviderChannelInitializer extends ChannelInitializer<SocketChannel> {

    private DataProviderComponent dataProviderComponent;

    SocketChannel channel;
    private NettyFRHttpInboundAdapter handler;

    /**
     * @param dataProviderComponent service representing the EDDP.
     */
    public DataProviderChannelInitializer( DataProviderComponent dataProviderComponent ) {
        this.dataProviderComponent = dataProviderComponent;
    }

    /**
     * @return unix ms of last <handshake> ACK from DS
     */
    public long handshakeComplete(){
        return handler == null ? -1 : handler.handshakeComplete();
    }

    /**
     * @return unix ms of last ED tunnel PING from DS
     */
    public long lastPoll(){
        return handler == null ? -1 : handler.lastPoll();
    }

    /**
     * close the current channel
     */
    void closeChannel(){
        try{
            channel.close().sync();
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Initialize the given SocketChannel
     *
     * @param socketChannel the channel to initialize
     */
    @Override
    protected void initChannel( SocketChannel socketChannel) throws Exception{

        channel = socketChannel;

        //build our user trust manager to manage the TLS trust for connection to Data Service
        SSLEngine sslEngine;
        {
            try{
                SSLContext sslCtx = SSLContext.getInstance("TLS");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                final X509TrustManager platformTm = platformTrustManager(tmf);

                //the Data Service certificate is verified against the platform's default trust store
                TrustManager tm = new X509TrustManager(){
                    @Override
                    public void checkClientTrusted( X509Certificate[] x509Certificates, String s ) throws CertificateException{
                        platformTm.checkClientTrusted(x509Certificates, s);
                    }

                    @Override
                    public void checkServerTrusted( X509Certificate[] x509Certificates, String s ) throws CertificateException{
                        platformTm.checkServerTrusted(x509Certificates, s);
                        dataProviderComponent.log(LogService.LOG_INFO, "TLS tunnel to ED DS server - certificate ok: " + x509Certificates[0].getIssuerX500Principal().toString());
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers(){
                        return platformTm.getAcceptedIssuers();
                    }
                };

                //no key managers: the client presents no certificate of its own
                sslCtx.init(new KeyManager[0], new TrustManager[]{ tm }, new SecureRandom());

                //the certificate must also name the host of the configured target
                String[] target = dataProviderComponent.getTarget().split(":");
                sslEngine = sslCtx.createSSLEngine(target[0], Integer.parseInt(target[1]));
                sslEngine.setUseClientMode(true);
                SSLParameters sslParameters = sslEngine.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslEngine.setSSLParameters(sslParameters);
            }catch(Exception gse){
                dataProviderComponent.log(LogService.LOG_ERROR, "Could not initialize TLS for the ED DS tunnel client.", gse);
                throw gse;
            }
        }

        //add the ssl handler to the channels, so that it can go ahead and do the handshake
        socketChannel.pipeline().addLast("TLS", new SslHandler(sslEngine));

        //use the standard http codec handler as we want to wrap HTTP around FR mesage packets for edds transmission
        socketChannel.pipeline().addLast("codec", new HttpServerCodec());

        //aggregate up to 512KB messages in transit
        socketChannel.pipeline().addLast("aggregator", new HttpObjectAggregator(512 * 1024));

        //the FR handler that talks to the Data Service
        handler = new NettyFRHttpInboundAdapter(dataProviderComponent,
                this.dataProviderComponent.getConfiguration().getStringValue("j2ee.path"),
                this.dataProviderComponent.getConfiguration().getStringValue("name"),
                this.dataProviderComponent.getConfiguration().getStringValue("fruid"),
                this.dataProviderComponent.getConfiguration().getStringValue("hostname"),
                this.dataProviderComponent.getUserManager(), dataProviderComponent,
                this.dataProviderComponent.getConfiguration().getStringValue("ed.ds.groups"));

        //add it to the chain
        socketChannel.pipeline().addLast("FR-Handler", handler);
    }

    /**
     * @param tmf an initialized trust manager factory
     * @return the first X509 trust manager of the factory
     */
    private static X509TrustManager platformTrustManager( TrustManagerFactory tmf ){
        for(TrustManager candidate : tmf.getTrustManagers()){
            if(candidate instanceof X509TrustManager){
                return (X509TrustManager)candidate;
            }
        }
        throw new IllegalStateException("No X509TrustManager available from " + tmf.getAlgorithm());
    }

    /**
     * Will be null until <initChannel> has run
     *
     * @return the FR handler of the current channel
     */
    public NettyFRHttpInboundAdapter getHandler(){
        return handler;
    }
}
