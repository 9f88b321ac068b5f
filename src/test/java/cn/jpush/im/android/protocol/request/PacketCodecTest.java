/*
 * Checks that a packet written to protobuf bytes and parsed back by `Packet` keeps its head fields
 * and its payload. A login packet built by `UserProfilePacket` must return its type, uid, content
 * and `Login` fields. A packet of type 99 must parse with no payload.
 */
package cn.jpush.im.android.protocol.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.jpush.im.android.core.protocol.auth.Login;
import cn.jpush.im.android.core.protocol.packet.PacketHead;
import cn.jpush.im.android.core.protocol.packet.ProtocolPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

    @Test
    public void loginPacketReadsBackWhole() throws Exception {
        UserProfilePacket request = new UserProfilePacket("alice", "Alice", "http://a/b.png", 7L);
        Packet sent = request.buildPacket(42L, "{\"username\":\"alice\"}");

        // Round-trips the packet through `toProto().toByteArray()` and the byte-array constructor,
        // so that both the encoding and the decoding are tested.
        Packet read = new Packet(sent.toProto().toByteArray());

        assertEquals(1, read.getType());
        assertEquals(42L, read.getUid());
        assertEquals("{\"username\":\"alice\"}", read.getContent());
        Login login = (Login) read.getPayload();
        assertEquals(1, login.getType());
        assertEquals("alice", login.getUsername().toStringUtf8());
        assertEquals("Alice", login.getNickname().toStringUtf8());
        assertEquals("http://a/b.png", login.getAvatarUrl().toStringUtf8());
    }

    @Test
    public void unknownTypeReadsBackWithoutPayload() throws Exception {
        // The packet is built by hand with only a head, so nothing in the bytes describes a body
        // for type 99.
        byte[] bytes = ProtocolPacket.newBuilder()
                .setHead(PacketHead.newBuilder().setType(99).setVersion(1).setUid(5L)).build().toByteArray();

        Packet read = new Packet(bytes);

        assertEquals(99, read.getType());
        assertNull(read.getPayload());
    }
}
