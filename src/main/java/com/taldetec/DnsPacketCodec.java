/*
 * Encodes and decodes DNS messages and the IPv4/UDP datagrams that carry them, through one
 * stateless shared instance. On the server side, parseUdpPacket pulls the UDP payload out of a raw
 * IPv4 packet and parseQuery turns it into a DnsQuery that keeps the whole message plus the offset
 * just past its single question. The build methods copy that question verbatim into replies, and
 * buildReplyPacket wraps a reply in a new datagram with addresses and ports swapped. On the client
 * side, buildQuery encodes a question and parseResponse extracts matching answer records.
 * Checksums come from sumShorts followed by foldChecksum.
 */
package com.taldetec;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.ranges.RangesKt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * Holds no state of its own; every method works only on its arguments, so the one shared INSTANCE
 * can be used from any caller.
 */
public final class DnsPacketCodec {

    /**
     * A parsed one-question query; bytes 12 up to offset of message are the question section
     * (name, type, class) that responses copy unchanged, and flags are the raw header flags used
     * to echo opcode and RD.
     */
    public static final class DnsQuery {
        private final int id;
        private final int flags;
        private final String name;
        private final int type;
        private final int qclass;
        private final byte[] message;
        private final int offset;

        public DnsQuery(int id, int flags, String name, int type, int qclass, byte[] message, int offset) {
            this.id = id;
            this.flags = flags;
            this.name = name;
            this.type = type;
            this.qclass = qclass;
            this.message = message;
            this.offset = offset;
        }

        public final int getFlags() {
            return this.flags;
        }

        public final int getId() {
            return this.id;
        }

        public final byte[] getMessage() {
            return this.message;
        }

        public final String getName() {
            return this.name;
        }

        public final int getOffset() {
            return this.offset;
        }

        public final int getType() {
            return this.type;
        }
    }

    /**
     * One answer record whose type matched the request; data is a copy of its RDATA and ttl is the
     * unsigned 32-bit value.
     */
    public static final class DnsAnswer {
        private final int type;
        private final long ttl;
        private final byte[] data;

        public DnsAnswer(int type, long ttl, byte[] data) {
            this.type = type;
            this.ttl = ttl;
            this.data = data;
        }

        public final byte[] getData() {
            return this.data;
        }

        public final long getTtl() {
            return this.ttl;
        }
    }

    /**
     * Addresses are 4-byte copies from the IPv4 header, and payload is a copy bounded by the UDP
     * length field rather than the IP total length.
     */
    public static final class UdpPacket {
        private final byte[] sourceAddress;
        private final byte[] destinationAddress;
        private final int sourcePort;
        private final int destinationPort;
        private final byte[] payload;

        public UdpPacket(byte[] sourceAddress, byte[] destinationAddress, int sourcePort, int destinationPort, byte[] payload) {
            this.sourceAddress = sourceAddress;
            this.destinationAddress = destinationAddress;
            this.sourcePort = sourcePort;
            this.destinationPort = destinationPort;
            this.payload = payload;
        }

        public final byte[] getDestinationAddress() {
            return this.destinationAddress;
        }

        public final int getDestinationPort() {
            return this.destinationPort;
        }

        public final byte[] getPayload() {
            return this.payload;
        }

        public final byte[] getSourceAddress() {
            return this.sourceAddress;
        }

        public final int getSourcePort() {
            return this.sourcePort;
        }
    }

    public static final DnsPacketCodec INSTANCE = new DnsPacketCodec();

    private DnsPacketCodec() {
    }

    /**
     * Adds everything above bit 16 back into the low 16 bits until no carry remains, then returns
     * the 16-bit one's complement; for example 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF, which yields
     * 0.
     */
    private final int foldChecksum(long checksum) {
        while (true) {
            long carry = checksum >>> 16;
            if (carry == 0) {
                return ~((int) checksum) & 65535;
            }
            checksum = (checksum & 65535) + carry;
        }
    }

    // Response header: QR and RA set, opcode and RD copied from the query
    private final byte[] buildHeader(DnsQuery query, int rcode, int responseCount) {
        byte[] header = new byte[12];
        putShort(header, 0, query.getId());
        putShort(header, 2, (query.getFlags() & 256) | 32896 | (query.getFlags() & 30720) | (rcode & 15));
        // QDCOUNT is always 1 because callers append the single copied question; bytes 8 to 11
        // (authority and additional counts) stay zero from the new array.
        putShort(header, 4, 1);
        putShort(header, 6, responseCount);
        return header;
    }

    /**
     * Only the low 16 bits are written, big-endian, so 70000 (0x11170) is stored as 0x11 0x70.
     */
    private final void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value >>> 8) & 255);
        buffer[offset + 1] = (byte) (value & 255);
    }

    /**
     * Adds big-endian 16-bit words from data[offset, offset + length) onto initial without
     * folding; the long absorbs carries. For bytes 01 02 03 the sum grows by 0x0102 + 0x0300 =
     * 0x0402.
     */
    private final long sumShorts(byte[] data, int offset, int length, long initial) {
        int next;
        long sum = initial;
        int end = length + offset;
        int index = offset;
        while (true) {
            next = index + 1;
            if (next >= end) {
                break;
            }
            sum += (((data[index] & 255) << 8) | (data[next] & 255));
            index += 2;
        }
        // An odd trailing byte counts as the high byte of a final word
        return index < end ? sum + ((data[index] & 255) << 8) : sum;
    }

    // Keeps the header and, if it fits, the question section, and sets the TC flag
    private final byte[] truncate(byte[] message) {
        // The header alone (12 bytes) is the fallback whenever the question section can't be
        // walked or kept.
        int end = 12;
        int questionCount = readUnsignedShort(message, 4);
        int offset = 12;
        int index = 0;
        while (true) {
            if (index >= questionCount) {
                break;
            }
            Integer nameEnd = skipName(message, offset);
            if (nameEnd == null) {
                // An unskippable name means the question boundary is unknown, so only the header
                // is kept.
                offset = 12;
                break;
            }
            offset = nameEnd.intValue() + 4;
            index++;
        }
        // The question is kept only if it lies inside the message and within the 1472-byte limit;
        // otherwise the reply shrinks to the header and QDCOUNT is zeroed below so the counts
        // match the bytes.
        if (offset <= message.length && offset <= 1472) {
            end = offset;
        }
        byte[] truncated = ArraysKt.copyOfRange(message, 0, end);
        // Bit 0x02 of header byte 2 is the TC flag, telling the client the answer was cut.
        truncated[2] = (byte) (truncated[2] | 2);
        if (end == 12) {
            putShort(truncated, 4, 0);
        }
        // Answer, authority and additional counts are cleared because those sections were dropped.
        putShort(truncated, 6, 0);
        putShort(truncated, 8, 0);
        putShort(truncated, 10, 0);
        return truncated;
    }

    public final byte[] buildEmptyResponse(DnsQuery query) {
        int type = query.getType();
        if (type == 1) {
            return buildResponse(query, CollectionsKt.listOf(new byte[4]), 60);
        }
        if (type != 28) {
            return buildMessage(query, 0);
        }
        return buildResponse(query, CollectionsKt.listOf(new byte[16]), 60);
    }

    /**
     * Builds a 20-byte IPv4 header without options, an 8-byte UDP header and the payload; a
     * 100-byte payload gives UDP length 108 and total length 128.
     */
    public final byte[] buildIpv4UdpPacket(byte[] sourceAddress, byte[] destinationAddress, int sourcePort, int destinationPort, byte[] payload, int identification) {
        if (sourceAddress.length != 4 || destinationAddress.length != 4) {
            throw new IllegalArgumentException("IPv4 addresses required");
        }
        int udpLength = payload.length + 8;
        int totalLength = payload.length + 28;
        if (totalLength > 65535) {
            throw new IllegalArgumentException("datagram too large");
        }
        byte[] packet = new byte[totalLength];
        // 69 is 0x45: version 4 and a header length of 5 words (20 bytes).
        packet[0] = 69;
        putShort(packet, 2, totalLength);
        putShort(packet, 4, identification & 65535);
        // 0x4000 sets the don't-fragment flag with fragment offset zero.
        putShort(packet, 6, 16384);
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(sourceAddress, 0, packet, 12, 4);
        System.arraycopy(destinationAddress, 0, packet, 16, 4);
        // The header checksum is computed after every header field is in place and while its own
        // field is still zero.
        putShort(packet, 10, checksum(packet, 0, 20));
        putShort(packet, 20, sourcePort);
        putShort(packet, 22, destinationPort);
        putShort(packet, 24, udpLength);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        // Computed last because it covers the payload copied just above.
        putShort(packet, 26, udpChecksum(packet, 20, udpLength, sourceAddress, destinationAddress));
        return packet;
    }

    /**
     * Encodes a recursive query (flags 0x0100, one question, other counts zero) followed by
     * length-prefixed labels, a zero root byte, the type and class 1. Trailing dots are trimmed,
     * so "a.bc" and "a.bc." both become 01 'a' 02 'b' 'c' 00; an empty name or "." throws.
     */
    public final byte[] buildQuery(int id, String name, int type) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(name.length() + 18);
        byteArrayOutputStream.write((id >>> 8) & 255);
        byteArrayOutputStream.write(id & 255);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(1);
        for (int index = 0; index < 6; index++) {
            byteArrayOutputStream.write(0);
        }
        Iterator<String> it = StringsKt.split(StringsKt.trimEnd(name, '.'), new char[]{'.'}, false, 0).iterator();
        while (it.hasNext()) {
            String label = it.next();
            byte[] bytes = label.getBytes(Charsets.UTF_8);
            // Empty labels, as in "a..b", and labels over 63 bytes are rejected.
            if (bytes.length <= 0 || bytes.length > 63) {
                throw new IllegalArgumentException("invalid label");
            }
            byteArrayOutputStream.write(bytes.length);
            byteArrayOutputStream.write(bytes, 0, bytes.length);
        }
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(type >>> 8);
        byteArrayOutputStream.write(type & 255);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(1);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Replies go back from the request's destination to its source. Payloads over 1472 bytes are
     * truncated so the datagram stays within 1472 + 28 = 1500 bytes.
     */
    public final byte[] buildReplyPacket(UdpPacket request, byte[] dnsPayload, int identification) {
        if (dnsPayload.length > 1472) {
            dnsPayload = truncate(dnsPayload);
        }
        return buildIpv4UdpPacket(request.getDestinationAddress(), request.getSourceAddress(), request.getDestinationPort(), request.getSourcePort(), dnsPayload, identification);
    }

    public final byte[] buildServFailReply(DnsQuery query) {
        return buildMessage(query, 2);
    }

    /**
     * Keeps only addresses of the right length (16 bytes for AAAA, 4 otherwise) and only when the
     * query type is A or AAAA, so other types produce a NOERROR reply with no answers. TTL is
     * clamped to 0 to 86400, so -5 becomes 0 and 100000 becomes 86400.
     */
    public final byte[] buildResponse(DnsQuery query, List<byte[]> addresses, int ttl) {
        int addressLength = query.getType() == 28 ? 16 : 4;
        ArrayList<byte[]> matching = new ArrayList<>();
        for (byte[] candidate : addresses) {
            if (candidate.length == addressLength && (query.getType() == 1 || query.getType() == 28)) {
                matching.add(candidate);
            }
        }
        byte[] question = ArraysKt.copyOfRange(query.getMessage(), 12, query.getOffset());
        // Each record is 12 fixed bytes (pointer, type, class, TTL, RDLENGTH) plus the address, so
        // two A records add 32 bytes after the header and question.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(12 + question.length + (matching.size() * (addressLength + 12)));
        byte[] header = buildHeader(query, 0, matching.size());
        byteArrayOutputStream.write(header, 0, header.length);
        byteArrayOutputStream.write(question, 0, question.length);
        int clampedTtl = RangesKt.coerceIn(ttl, 0, 86400);
        Iterator<byte[]> it = matching.iterator();
        while (it.hasNext()) {
            byte[] address = it.next();
            // Name as a compression pointer to the question name at offset 12
            byteArrayOutputStream.write(192);
            byteArrayOutputStream.write(12);
            byteArrayOutputStream.write(query.getType() >>> 8);
            byteArrayOutputStream.write(query.getType() & 255);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(clampedTtl >>> 24);
            byteArrayOutputStream.write((clampedTtl >>> 16) & 255);
            byteArrayOutputStream.write((clampedTtl >>> 8) & 255);
            byteArrayOutputStream.write(clampedTtl & 255);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(addressLength & 255);
            byteArrayOutputStream.write(address, 0, address.length);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * A header with zero answers plus the copied question; used for NXDOMAIN, SERVFAIL and
     * answerless NOERROR replies.
     */
    public final byte[] buildMessage(DnsQuery query, int rcode) {
        return ArraysKt.plus(buildHeader(query, rcode, 0), ArraysKt.copyOfRange(query.getMessage(), 12, query.getOffset()));
    }

    /**
     * Works on raw bytes so that unparsable queries can still be answered. Returns null if the
     * message is too short to hold a header or is itself a response (QR set), so responses never
     * trigger replies. The reply echoes the ID, opcode and RD, and has 129 = RA plus rcode 1
     * (format error), with all counts zero and no question.
     */
    public final byte[] buildFormatErrorReply(byte[] message) {
        if (message.length < 12) {
            return null;
        }
        int flags = readUnsignedShort(message, 2);
        if ((flags & 32768) != 0) {
            return null;
        }
        byte[] reply = new byte[12];
        reply[0] = message[0];
        reply[1] = message[1];
        putShort(reply, 2, (flags & 30720) | 32768 | (flags & 256) | 129);
        return reply;
    }

    public final byte[] buildNxDomainReply(DnsQuery query) {
        return buildMessage(query, 3);
    }

    /**
     * The 16-bit one's-complement Internet checksum over packet[offset, offset + length).
     */
    public final int checksum(byte[] packet, int offset, int length) {
        return foldChecksum(sumShorts(packet, offset, length, 0L));
    }

    /**
     * Returns null for any malformed or mismatched response, otherwise a list of the answers with
     * the requested type and class 1. That list may be empty, since records of other types are
     * stepped over using RDLENGTH. Authority and additional sections are never read.
     */
    public final List<DnsAnswer> parseResponse(byte[] response, int id, int type) {
        if (response.length < 12 || readUnsignedShort(response, 0) != id) {
            return null;
        }
        int flags = readUnsignedShort(response, 2);
        // Rejects a message that isn't a response, has TC (0x0200) set, or has a non-zero rcode.
        if ((flags & 32768) == 0 || (flags & 512) != 0 || (flags & 15) != 0) {
            return null;
        }
        int questionCount = readUnsignedShort(response, 4);
        int answerCount = readUnsignedShort(response, 6);
        int offset = 12;
        for (int question = 0; question < questionCount; question++) {
            Integer nameEnd = skipName(response, offset);
            if (nameEnd == null) {
                return null;
            }
            offset = nameEnd.intValue() + 4;
            if (offset > response.length) {
                return null;
            }
        }
        ArrayList<DnsAnswer> answers = new ArrayList<>();
        for (int answer = 0; answer < answerCount; answer++) {
            Integer answerNameEnd = skipName(response, offset);
            if (answerNameEnd == null) {
                return null;
            }
            int recordStart = answerNameEnd.intValue();
            int dataStart = recordStart + 10;
            if (dataStart > response.length) {
                return null;
            }
            int recordType = readUnsignedShort(response, recordStart);
            int recordClass = readUnsignedShort(response, recordStart + 2);
            // Read into a long so TTLs at or above 2^31 stay positive.
            long recordTtl = ((response[recordStart + 4] & 255L) << 24) | ((response[recordStart + 5] & 255L) << 16) | ((response[recordStart + 6] & 255L) << 8) | (response[recordStart + 7] & 255L);
            // RDLENGTH counts from the end of the 10 fixed bytes, so RDLENGTH 4 at dataStart 40
            // gives dataEnd 44.
            int dataEnd = readUnsignedShort(response, recordStart + 8) + dataStart;
            if (dataEnd > response.length) {
                return null;
            }
            if (recordType == type && recordClass == 1) {
                answers.add(new DnsAnswer(recordType, recordTtl, ArraysKt.copyOfRange(response, dataStart, dataEnd)));
            }
            offset = dataEnd;
        }
        return answers;
    }

    /**
     * length is the number of valid bytes in packet, which may be a larger reused buffer. Returns
     * null unless the packet is unfragmented IPv4 carrying UDP with consistent lengths; a first
     * byte of 0x46 means a 24-byte header with options, and the UDP header is read after it.
     */
    public final UdpPacket parseUdpPacket(byte[] packet, int length) {
        if (length < 28 || length > packet.length) {
            return null;
        }
        int headerLength = (packet[0] & 15) * 4;
        if (((packet[0] >>> 4) & 15) != 4 || headerLength < 20) {
            return null;
        }
        int totalLength = readUnsignedShort(packet, 2);
        if (totalLength < headerLength + 8 || totalLength > length) {
            return null;
        }
        // Reject fragments: more-fragments flag or a non-zero fragment offset
        int fragment = readUnsignedShort(packet, 6);
        // Protocol 17 is UDP; any other protocol is rejected along with fragments.
        if ((8192 & fragment) != 0 || (fragment & 8191) != 0 || (packet[9] & 255) != 17) {
            return null;
        }
        int udpLength = readUnsignedShort(packet, headerLength + 4);
        if (udpLength < 8 || udpLength + headerLength > totalLength) {
            return null;
        }
        return new UdpPacket(ArraysKt.copyOfRange(packet, 12, 16), ArraysKt.copyOfRange(packet, 16, 20), readUnsignedShort(packet, headerLength), readUnsignedShort(packet, headerLength + 2), ArraysKt.copyOfRange(packet, headerLength + 8, headerLength + udpLength));
    }

    /**
     * Accepts only a standard query: QR clear, opcode 0 and exactly one question. At least 17
     * bytes are required: a 12-byte header, a root byte and 4 bytes of type and class. Compression
     * pointers fail the label-length check of 63, so only uncompressed names parse, and labels may
     * hold only printable ASCII other than '.'.
     */
    public final DnsQuery parseQuery(byte[] message) {
        if (message.length < 17) {
            return null;
        }
        int flags = readUnsignedShort(message, 2);
        if ((32768 & flags) != 0 || ((flags >>> 11) & 15) != 0 || readUnsignedShort(message, 4) != 1) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        int nameLength = 0;
        int offset = 12;
        while (offset < message.length) {
            int labelLength = message[offset] & 255;
            if (labelLength == 0) {
                // The zero byte ends the name; type follows at offset + 1 and class at offset + 3,
                // and end (offset + 5) becomes the question end that responses copy up to.
                int typeOffset = offset + 1;
                int end = offset + 5;
                if (end > message.length) {
                    return null;
                }
                int id = readUnsignedShort(message, 0);
                String name = builder.toString();
                return new DnsQuery(id, flags, name, readUnsignedShort(message, typeOffset), readUnsignedShort(message, offset + 3), message, end);
            }
            if (labelLength > 63) {
                return null;
            }
            int labelStart = offset + 1;
            if (labelStart + labelLength > message.length) {
                return null;
            }
            // Tracks the name's wire length; for "a.bc" this reaches 2 + 3 = 5, and the root byte
            // makes 6, which must stay within 255.
            nameLength += labelLength + 1;
            if (nameLength + 1 > 255) {
                return null;
            }
            if (builder.length() > 0) {
                builder.append('.');
            }
            int labelEnd = labelLength + offset;
            // labelEnd is the label's last byte, because the label data begins one byte after its
            // length byte.
            for (int position = labelStart; position <= labelEnd; position++) {
                int character = message[position] & 255;
                if (character == 46 || character < 33 || character > 126) {
                    return null;
                }
                builder.append((char) character);
            }
            offset += labelLength + 1;
        }
        // The labels ran to the end of the message with no terminating zero byte.
        return null;
    }

    /**
     * Returns the index just past a name, or null if it runs off the message, exceeds 128 labels,
     * or uses the reserved 0x40/0x80 label types. A pointer ends the name after 2 bytes without
     * being followed, so pointer loops can't hang it; 03 'w' 'w' 'w' 00 starting at 12 returns 17.
     */
    public final Integer skipName(byte[] message, int offset) {
        int position = offset;
        int count = 0;
        while (true) {
            if (count >= 128 || position >= message.length) {
                return null;
            }
            int length = message[position] & 255;
            if (length == 0) {
                return Integer.valueOf(position + 1);
            }
            // Two high bits set mark a compression pointer
            int kind = length & 192;
            if (kind == 192) {
                int end = position + 2;
                if (end <= message.length) {
                    return Integer.valueOf(end);
                }
                return null;
            }
            if (kind != 0) {
                return null;
            }
            position = position + length + 1;
            count++;
        }
    }

    /**
     * Big-endian, giving 0 to 65535; callers must ensure offset + 1 is inside data.
     */
    public final int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    // Sums the pseudo-header (addresses, protocol 17, UDP length), the UDP header without its checksum field, and the payload
    public final int udpChecksum(byte[] packet, int offset, int length, byte[] sourceAddress, byte[] destinationAddress) {
        // length is the UDP length including its header; summing bytes 0 to 5 and then from byte 8
        // skips the checksum field at 6 and 7.
        long sum = sumShorts(packet, offset + 8, length - 8, sumShorts(packet, offset, 6, sumShorts(destinationAddress, 0, 4, sumShorts(sourceAddress, 0, 4, 0L) + 17 + length)));
        int checksum = foldChecksum(sum);
        // A computed zero is sent as 0xFFFF, because zero in the UDP checksum field means no
        // checksum was computed.
        return checksum == 0 ? 65535 : checksum;
    }
}
