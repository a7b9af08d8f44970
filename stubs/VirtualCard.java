// Stand-in for a smart card: an empty PIV card for vsmartcard's vpcd reader driver, not a real card.
// Run as: java stubs/VirtualCard.java PORT ATR (ATR in hex). Ending the process takes the card out.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;

public class VirtualCard {

	private static final byte[] PIV_AID = HexFormat.of().parseHex("A000000308");
	// application property template naming the PIV application, then 90 00
	private static final byte[] PIV_TEMPLATE = HexFormat.of().parseHex("61114F0600001000010079074F05A0000003089000");
	private static final byte[] NOT_FOUND = { 0x6A, (byte) 0x82 };

	public static void main(String[] aArgs) throws Exception {
		byte[] atr = HexFormat.of().parseHex(aArgs[1]);
		try (Socket socket = new Socket("localhost", Integer.parseInt(aArgs[0]))) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				byte[] answer;
				// Every command but the PIV select gets 6A 82; a real PIV card returns its data.
				if (message.length == 1)
					answer = message[0] == 0x04 ? atr : null;
				else if (isPivSelect(message))
					answer = PIV_TEMPLATE;
				else
					answer = NOT_FOUND;
				if (answer != null) {
					out.writeShort(answer.length);
					out.write(answer);
					out.flush();
				}
			}
		}
	}

	private static boolean isPivSelect(byte[] aApdu) {
		return aApdu.length >= 5 + PIV_AID.length && aApdu[1] == (byte) 0xA4 && aApdu[2] == 0x04
				&& Arrays.equals(aApdu, 5, 5 + PIV_AID.length, PIV_AID, 0, PIV_AID.length);
	}
}
