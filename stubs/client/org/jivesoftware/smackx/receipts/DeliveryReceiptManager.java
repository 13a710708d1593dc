// Stand-in for Smack's XEP-0184 receipts package (org.jivesoftware.smackx.receipts), absent from Smack 3.2.1:
// adds receipt requests to outgoing messages and answers incoming requests, only the members
// ConnectionManager calls.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.util.Map;
import java.util.WeakHashMap;

public class DeliveryReceiptManager {

	private static final Map<Connection, DeliveryReceiptManager> instances = new WeakHashMap<Connection, DeliveryReceiptManager>();

	private final Connection connection;
	private boolean autoReceipts;

	public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
		DeliveryReceiptManager manager = instances.get(connection);
		if (manager == null) {
			manager = new DeliveryReceiptManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	private DeliveryReceiptManager(Connection connection) {
		this.connection = connection;
	}

	/** From now on every incoming message carrying a request is answered with a receipt for its id. */
	public synchronized void enableAutoReceipts() {
		if (autoReceipts) {
			return;
		}
		autoReceipts = true;
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				Message receipt = new Message(packet.getFrom());
				receipt.addExtension(new DeliveryReceipt(packet.getPacketID()));
				connection.sendPacket(receipt);
			}
		}, new PacketExtensionFilter("request", DeliveryReceipt.NAMESPACE));
	}

	public static void addDeliveryReceiptRequest(Message message) {
		message.addExtension(new DeliveryReceiptRequest());
	}
}
