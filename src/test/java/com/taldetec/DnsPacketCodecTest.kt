/*
 * Checks DnsPacketCodec end to end. Queries wrapped in IPv4 UDP parse back, and replies built from
 * a parsed query carry valid checksums with addresses and ports swapped. Oversized replies are
 * truncated, and malformed input gives null or a format error. Every query goes from client port
 * 40000 to resolver port 53 with id 0x1234.
 */
package com.taldetec

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class DnsPacketCodecTest {
    private val codec = DnsPacketCodec.INSTANCE
    private val client = byteArrayOf(10, 215.toByte(), 173.toByte(), 1)
    private val resolver = byteArrayOf(10, 215.toByte(), 173.toByte(), 53)

    private fun queryPacket(name: String, type: Int = 1): ByteArray =
        codec.buildIpv4UdpPacket(client, resolver, 40000, 53, codec.buildQuery(0x1234, name, type), 9)

    private fun parsedQuery(name: String, type: Int = 1): Pair<DnsPacketCodec.UdpPacket, DnsPacketCodec.DnsQuery> {
        val packet = queryPacket(name, type)
        val udp = codec.parseUdpPacket(packet, packet.size)!!
        return udp to codec.parseQuery(udp.payload)!!
    }

    // Parses a reply packet back and checks both checksums independently of how they were written.
    private fun replyMessage(udp: DnsPacketCodec.UdpPacket, message: ByteArray): ByteArray {
        val packet = codec.buildReplyPacket(udp, message, 77)
        // A valid header checksum makes the ones' complement sum over the 20 header bytes come out
        // 0.
        assertEquals(0, codec.checksum(packet, 0, 20))
        val segment = packet.copyOfRange(20, packet.size)
        // UDP pseudo-header as seen from the reply: resolver, client, zero, protocol 17, then the
        // segment length.
        val pseudo = resolver + client + byteArrayOf(0, 17, (segment.size shr 8).toByte(), segment.size.toByte())
        assertEquals(0, codec.checksum(pseudo + segment, 0, pseudo.size + segment.size))
        val reply = codec.parseUdpPacket(packet, packet.size)!!
        assertArrayEquals(client, reply.destinationAddress)
        assertEquals(40000, reply.destinationPort)
        assertEquals(53, reply.sourcePort)
        return reply.payload
    }

    /**
     * The response code is the low four bits of the flags word at offset 2.
     */
    private fun rcode(message: ByteArray) = codec.readUnsignedShort(message, 2) and 15

    @Test
    fun queryInsideIpv4UdpParses() {
        val (udp, query) = parsedQuery("www.Example.com.", 28)
        assertArrayEquals(resolver, udp.destinationAddress)
        assertEquals(53, udp.destinationPort)
        // The trailing dot is dropped but the case stays.
        assertEquals("www.Example.com", query.name)
        assertEquals(28, query.type)
        assertEquals(0x1234, query.id)

        // Each length byte counts the label's UTF-8 bytes: "bücher" takes 7.
        val utf8 = codec.buildQuery(1, "bücher.example", 1)
        assertEquals(7, utf8[12].toInt())
        assertEquals(7, utf8[20].toInt())
        // 12 header bytes, 1+7+1+7+1 name bytes and 4 bytes for type and class make 33.
        assertEquals(33, utf8.size)
    }

    @Test
    fun repliesParseBackWithValidChecksums() {
        val (udp, query) = parsedQuery("example.com")

        val blocked = replyMessage(udp, codec.buildEmptyResponse(query))
        val answers = codec.parseResponse(blocked, 0x1234, 1)!!
        // A blocked A query gets one answer of four zero bytes with TTL 60.
        assertArrayEquals(ByteArray(4), answers.single().data)
        assertEquals(60L, answers.single().ttl)

        assertEquals(3, rcode(replyMessage(udp, codec.buildNxDomainReply(query))))
        assertEquals(2, rcode(replyMessage(udp, codec.buildServFailReply(query))))

        val address = byteArrayOf(93, 184.toByte(), 216.toByte(), 34)
        val response = replyMessage(udp, codec.buildResponse(query, listOf(address, ByteArray(16)), 100_000))
        val parsed = codec.parseResponse(response, 0x1234, 1)!!
        // Only the 4-byte address comes back for an A query, and a TTL of 100000 comes back as
        // 86400.
        assertArrayEquals(address, parsed.single().data)
        assertEquals(86400L, parsed.single().ttl)

        val (_, aaaa) = parsedQuery("example.com", 28)
        assertArrayEquals(ByteArray(16), codec.parseResponse(codec.buildEmptyResponse(aaaa), 0x1234, 28)!!.single().data)
    }

    @Test
    fun replyOverUdpLimitIsTruncatedWithTc() {
        val (udp, query) = parsedQuery("example.com")
        // 120 four-byte answers exceed the size the codec allows over UDP.
        val big = codec.buildResponse(query, List(120) { ByteArray(4) }, 60)
        val truncated = replyMessage(udp, big)
        // The TC bit is set, the answer count at offset 6 is 0, the message ends right after the
        // question, and parseResponse refuses it.
        assertEquals(0x0200, codec.readUnsignedShort(truncated, 2) and 0x0200)
        assertEquals(0, codec.readUnsignedShort(truncated, 6))
        assertEquals(query.offset, truncated.size)
        assertNull(codec.parseResponse(truncated, 0x1234, 1))
    }

    @Test
    fun malformedInputGivesNullOrFormatError() {
        val packet = queryPacket("example.com")
        // Each case breaks one thing: only 20 bytes leave no UDP header, then version 6, then the
        // more-fragments flag, then protocol 6.
        assertNull(codec.parseUdpPacket(packet, 20))
        assertNull(codec.parseUdpPacket(packet.copyOf().also { it[0] = 0x65 }, packet.size))
        assertNull(codec.parseUdpPacket(packet.copyOf().also { it[6] = 0x20 }, packet.size))
        assertNull(codec.parseUdpPacket(packet.copyOf().also { it[9] = 6 }, packet.size))

        val query = codec.buildQuery(0x0102, "example.com", 1)
        // A cut-off question and a compression pointer in the name both fail to parse.
        assertNull(codec.parseQuery(query.copyOf(query.size - 3)))
        val pointer = query.copyOf().also { it[12] = 0xC0.toByte() }
        assertNull(codec.parseQuery(pointer))
        val formErr = codec.buildFormatErrorReply(pointer)!!
        // The pointer still earns a header-only FORMERR with the same id and flags 0x8181:
        // response, recursion desired and available, code 1.
        assertEquals(12, formErr.size)
        assertEquals(0x8181, codec.readUnsignedShort(formErr, 2))
        assertEquals(0x0102, codec.readUnsignedShort(formErr, 0))

        val response = query.copyOf().also { it[2] = 0x81.toByte() }
        // A message already flagged as a response gets neither a parse nor a format error reply,
        // and neither does one shorter than a header.
        assertNull(codec.parseQuery(response))
        assertNull(codec.buildFormatErrorReply(response))
        assertNull(codec.buildFormatErrorReply(ByteArray(11)))
    }

    @Test
    fun upstreamResponseNeedsItsIdAndWholeMessage() {
        val (_, query) = parsedQuery("example.com")
        val upstream = codec.buildResponse(query, listOf(byteArrayOf(1, 2, 3, 4)), 300)
        assertNotNull(codec.parseResponse(upstream, 0x1234, 1))
        // Asking for AAAA from an A answer gives an empty list rather than null.
        assertEquals(0, codec.parseResponse(upstream, 0x1234, 28)!!.size)
        // A different id, a shortened message or an NXDOMAIN reply all give null.
        assertNull(codec.parseResponse(upstream, 0x4321, 1))
        assertNull(codec.parseResponse(upstream.copyOf(upstream.size - 2), 0x1234, 1))
        assertNull(codec.parseResponse(codec.buildNxDomainReply(query), 0x1234, 1))
    }
}
