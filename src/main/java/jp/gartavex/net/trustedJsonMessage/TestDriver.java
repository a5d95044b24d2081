/*
 * Runs a two-round handshake between a simulated client and server in one process. Each message is
 * encoded to bytes, decoded on the other side, and printed with its decoded fields. Every
 * server-side decode is given two pools: one keyed by a version string and holding the preshared
 * key, and one keyed by the ID the server issues. The client decodes with a pool that returns its
 * single TrustedMessage for any ID. In each round a message is encoded with the current keys while
 * carrying a new public key in its attributes, and the receiver installs that key before the next
 * message.
 */
package jp.gartavex.net.trustedJsonMessage;

import java.util.HashMap;
import java.util.Map;

import jp.gartavex.net.trustedMessage.TrustedMessage;
import jp.gartavex.net.trustedMessage.TrustedMessageException;
import jp.gartavex.util.Identifer;

public class TestDriver {
    /**
     * presharedKeyPool holds one entry, under CLIENT_VER; a lookup with a version read from a
     * message finds it only if that version equals "0".
     */
    private static final String     SERVER_VER      = "0";
    private static final String     CLIENT_VER      = "0";

    private static final String     ATTR_KEY_ACTION     = "action";
    private static final String     ATTR_KEY_PUBLCKKEY  = "publickKey";
    private static final String     PHASE_HANDSHAKE1    = "handShake1";
    private static final String     PHASE_HANDSHAKE2    = "handShake2";

    private static final String     SERVER_ID       = "server";
    /**
     * Source of the ID the server issues to the client in the first response.
     */
    private static final Identifer  ID = Identifer.getInstance("testtest");


    /**
     * Generated once per run by the static block and shared by both sides: the server side gets
     * the private part through presharedKeyPool, and the client pairs with the public part.
     */
    private static final String preSharedPrivateKey;
    private static final String preSharedPublicKey;

    static {
        String pr = null;
        String pb = null;
        try {

            TrustedMessage presharedKey = TrustedMessage.getInstance();
            presharedKey.updatePrivateKey();

            pr = presharedKey.getPrivateKey();
            pb = presharedKey.getPublicKey();
        } catch (Exception e) {
            // On any failure both keys end up null, since getPublicKey() is the last call in the
            // try, and main still runs with them.
            pr = null;
        }
        preSharedPrivateKey = pr;
        preSharedPublicKey = pb;

    }

    public static void main (String[] args) {
        try {
            // Server side: TrustedMessage objects stored under the ID issued to each client. It is
            // empty until the first response is built.
            EncoderPoolImpl encoderPool = new EncoderPoolImpl();
            // Preshared-key object stored under a version string, passed to every decode on either
            // side.
            EncoderPoolImpl presharedKeyPool = new EncoderPoolImpl();

            Map<String, Object> attribute = new HashMap<String, Object>();
            byte[] requestData = null;
            byte[] responseData = null;
            Map<String, Object> recievedAttribute = new HashMap<String, Object>();

            // プリシェアキーのセットアップ (事前に暗号化ライブラリ内に持っていること)
            TrustedMessage presharedKey = TrustedMessage.getInstance();
            // Holds only the preshared private key; the server later copies that key into
            // serverTemp.
            presharedKey.setPrivateKey(preSharedPrivateKey);
            presharedKeyPool.put(CLIENT_VER, presharedKey);

            // クライアントのセットアップ
            TrustedMessage client = TrustedMessage.getInstance();
            // New client key pair. Until the server's key arrives, the client pairs with the
            // preshared public key.
            client.updatePrivateKey();
            client.setPairPublicKey(preSharedPublicKey);

            // ハンドシェイク1
            // リクエスト
            attribute.clear();
            attribute.put(ATTR_KEY_PUBLCKKEY, client.getPublicKey());
            attribute.put(ATTR_KEY_ACTION, PHASE_HANDSHAKE1);
            // Returns client for any ID, so the client's decodes always use its current keys,
            // including after they are replaced at the second request.
            EncoderPoolConst clientKeyPool = new EncoderPoolConst(client);
            // No ID and no signature; passing an encoder marks the message as encrypted.
            TrustedJsonMessage request1 = TrustedJsonMessage.encodeMessage(null, attribute, client, false, CLIENT_VER);
            requestData = request1.toBytes();
            System.out.println(new String(requestData, "utf-8"));

            // 1st Request受信＆読み取り
            TrustedJsonMessage request1Recieved = TrustedJsonMessage.decodeMessage(requestData, encoderPool, presharedKeyPool);
            recievedAttribute = request1Recieved.getAttribute();
            String tempKey = (String) recievedAttribute.get(ATTR_KEY_PUBLCKKEY);
            System.out.println("ID:" + request1Recieved.getId());
            System.out.println("Encryped:"+request1Recieved.isEncrypted());
            System.out.println("Signated:"+request1Recieved.isSignated());
            System.out.println("Version:"+request1Recieved.getVersion());
            System.out.println("Phase:"+recievedAttribute.get(ATTR_KEY_ACTION));

            System.out.println("PublicKey:"+tempKey);
            System.out.println("---------------------------------------------");

            // レスポンス
            presharedKey = presharedKeyPool.get(request1Recieved.getVersion());
            // The issued ID is both the key of server in encoderPool and the id attribute sent
            // back, which the client then uses as its message ID.
            String tempId = ID.get();
            TrustedMessage server = TrustedMessage.getInstance();
            server.updatePrivateKey();
            server.setPairPublicKey(tempKey);
            // The first response is encoded with the preshared private key paired with the
            // client's public key, not with the new server key; the new server public key travels
            // in the attributes instead.
            TrustedMessage serverTemp = TrustedMessage.getInstance();
            serverTemp.setPrivateKey(presharedKey.getPrivateKey());
            serverTemp.setPairPublicKey(tempKey);
            // Stored before the response is sent, so the second request, which carries tempId, can
            // be matched to this object.
            encoderPool.put(tempId, server);

            attribute.clear();
            attribute.put(TrustedJsonMessage.ATTR_NM_ID, tempId);
            attribute.put(ATTR_KEY_PUBLCKKEY, server.getPublicKey());
            attribute.put(ATTR_KEY_ACTION, PHASE_HANDSHAKE1);

            responseData = TrustedJsonMessage
                    .encodeMessage(SERVER_ID, attribute, serverTemp, true, SERVER_VER)
                    .toBytes();

            System.out.println(new String(responseData, "utf-8"));

            // 1st Response受信＆読み取り
            TrustedJsonMessage response1Recieved = TrustedJsonMessage.decodeMessage(responseData, clientKeyPool, presharedKeyPool);
            recievedAttribute = response1Recieved.getAttribute();
            String serverKey = (String) recievedAttribute.get(ATTR_KEY_PUBLCKKEY);
            String myId = (String) recievedAttribute.get(TrustedJsonMessage.ATTR_NM_ID);
            System.out.println("ID:" + response1Recieved.getId());
            System.out.println("Encryped:"+response1Recieved.isEncrypted());
            System.out.println("Signated:"+response1Recieved.isSignated());
            System.out.println("Version:"+response1Recieved.getVersion());
            System.out.println("Phase:"+recievedAttribute.get(ATTR_KEY_ACTION));
            System.out.println("ClientID:"+myId);
            System.out.println("PublicKey:"+serverKey);

            // From here on, the client pairs with the server key sent in the first response.
            client.setPairPublicKey(serverKey);

            System.out.println("------------------------------------------------------------------------------------------");

            // 2nd Request送信
            TrustedMessage clientTemp = TrustedMessage.getInstance();
            clientTemp.updatePrivateKey();
            clientTemp.setPairPublicKey(client.getPairPublicKey());
            attribute.clear();
            attribute.put(ATTR_KEY_PUBLCKKEY, clientTemp.getPublicKey());
            attribute.put(ATTR_KEY_ACTION, PHASE_HANDSHAKE2);

            // Uses the issued ID and is signed; encodeMessage rejects signing without an encoder.
            TrustedJsonMessage request2 = TrustedJsonMessage
                    .encodeMessage(myId, attribute, client, true, CLIENT_VER);

            requestData = request2.toBytes();
            System.out.println(new String(requestData, "utf-8"));

            // 2nd Request受信＆読み取り
            client.setPrivateKey(clientTemp.getPrivateKey());
            client.setPublicKey(clientTemp.getPublicKey());
            TrustedJsonMessage request2Recieved = TrustedJsonMessage.decodeMessage(requestData, encoderPool, presharedKeyPool);
            recievedAttribute = request2Recieved.getAttribute();
            tempKey = (String) recievedAttribute.get(ATTR_KEY_PUBLCKKEY);
            System.out.println("ID:" + request2Recieved.getId());
            System.out.println("Encryped:"+request2Recieved.isEncrypted());
            System.out.println("Signated:"+request2Recieved.isSignated());
            System.out.println("Version:"+request2Recieved.getVersion());
            System.out.println("Phase:"+recievedAttribute.get(ATTR_KEY_ACTION));

            System.out.println("PublicKey:"+tempKey);
            // The server object stored under the client's ID now pairs with the client's new
            // public key.
            encoderPool.get(request2Recieved.getId()).setPairPublicKey(tempKey);
            System.out.println("---------------------------------------------");

            // 2nd Response送信
            server = encoderPool.get(request2Recieved.getId());
            server.setPairPublicKey(tempKey);
            // serverTemp copies the server's current keys before updatePrivateKey() replaces them,
            // so the second response is encoded with the old server key while announcing the new
            // public key.
            serverTemp = TrustedMessage.getInstance();
            serverTemp.setPrivateKey(server.getPrivateKey());
            serverTemp.setPairPublicKey(server.getPairPublicKey());
            server.updatePrivateKey();


            attribute.clear();
            // Same issued ID as in the first response.
            attribute.put(TrustedJsonMessage.ATTR_NM_ID, tempId);
            attribute.put(ATTR_KEY_PUBLCKKEY, server.getPublicKey());
            attribute.put(ATTR_KEY_ACTION, PHASE_HANDSHAKE2);

            TrustedJsonMessage response2 = TrustedJsonMessage.encodeMessage(SERVER_ID, attribute, serverTemp, true, SERVER_VER);

            responseData = response2.toBytes();
            System.out.println(new String(responseData, "utf-8"));

            // 2nd Response受信＆読み取り
            TrustedJsonMessage response2Recieved = TrustedJsonMessage.decodeMessage(responseData, clientKeyPool, presharedKeyPool);
            recievedAttribute = response2Recieved.getAttribute();
            tempKey = (String) recievedAttribute.get(ATTR_KEY_PUBLCKKEY);
            System.out.println("ID:" + response2Recieved.getId());
            System.out.println("Encryped:"+response2Recieved.isEncrypted());
            System.out.println("Signated:"+response2Recieved.isSignated());
            System.out.println("Version:"+response2Recieved.getVersion());
            System.out.println("Phase:"+recievedAttribute.get(ATTR_KEY_ACTION));

            System.out.println("PublicKey:"+tempKey);
            // Leaves each side paired with the other's newest public key.
            client.setPairPublicKey(tempKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Ignores the ID; used for the client, which has a single TrustedMessage.
     */
    private static class EncoderPoolConst implements EncoderPool{
        private TrustedMessage encoder;

        public EncoderPoolConst(TrustedMessage encoder){
            this.encoder = encoder;
        }

        @Override
        public TrustedMessage get ( String id ) throws TrustedMessageException {
            return this.encoder;
        }

    }

    /**
     * A HashMap filled through put(). get(String) is a new overload that delegates to HashMap.get,
     * so an unknown ID yields null rather than an exception.
     */
    private static class EncoderPoolImpl extends HashMap<String, TrustedMessage>
            implements EncoderPool {

        private static final long serialVersionUID = 1L;

        @Override
        public TrustedMessage get (String id) throws TrustedMessageException {
            return super.get(id);
        }

    }
}
