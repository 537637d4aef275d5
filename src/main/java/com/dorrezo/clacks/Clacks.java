/*
 * Reads a JSON array of configuration entries from a file and acts on the first argument.
 * "schedule" builds a scheduler from the whole array and runs one scheduling pass, closing the
 * scheduler even when scheduling throws. "run" finds one channel entry, assembles it into a trunk
 * and sends through it until the process stops. Any other number or form of arguments prints the
 * usage and exits with status 2.
 */
package com.dorrezo.clacks;

import com.dorrezo.clacks.assemble.TrunkAssembly;
import com.dorrezo.clacks.io.Bundle;
import com.dorrezo.clacks.schedule.CompositeSchedulerWithAccessControl;
import com.dorrezo.clacks.schedule.SchedulerJSONConfiguration;
import com.dorrezo.clacks.trunk.BareFlimsy;
import com.dorrezo.clacks.trunk.Trunk;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Starts the program: "schedule CONFIG" packs the input records into slots, and
 * "run CONFIG CHANNEL" sends a channel's slotted records through its trunk until stopped.
 */
public class Clacks
{
	private static final Logger logger = LogManager.getLogger(Clacks.class);

	/**
	 * Written by the shutdown hook's thread and read by the send loop, so it is volatile. Once
	 * false, it is never set back.
	 */
	private static volatile boolean running = true;

	public static void main(String[] args) throws Exception
	{
		if (args.length == 2 && "schedule".equals(args[0])) {
			CompositeSchedulerWithAccessControl scheduler =
					new CompositeSchedulerWithAccessControl(new SchedulerJSONConfiguration(read(args[1])));
			try {
				scheduler.schedule();
			} finally {
				scheduler.close();
			}
		} else if (args.length == 3 && "run".equals(args[0])) {
			JSONObject channel = channel(read(args[1]), args[2]);
			// System.exit never returns normally, so assembly below never receives a null entry.
			if (channel == null) {
				System.err.println("Unknown channel: " + args[2]);
				System.exit(2);
			}
			run(TrunkAssembly.assemble(channel));
		} else {
			System.err.println("Usage: clacks schedule CONFIG | clacks run CONFIG CHANNEL");
			System.exit(2);
		}
	}

	/**
	 * The entry of type "channel" whose "group" is the given name, or null.
	 */
	static JSONObject channel(JSONArray config, String name)
	{
		for (Object raw : config) {
			// Every element is cast to JSONObject, so an array holding anything else throws
			// ClassCastException. When several channels share a group, the first one wins.
			JSONObject json = (JSONObject)raw;
			if ("channel".equals(json.get("type")) && name.equals(json.get("group"))) {
				return json;
			}
		}
		return null;
	}

	private static JSONArray read(String path) throws Exception
	{
		try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			return (JSONArray)new JSONParser().parse(reader);
		}
	}

	/**
	 * Sends until the process is stopped. The shutdown hook ends the loop, letting a send in
	 * flight finish before it wakes a bundle that waits for records, then shuts the trunk down
	 * once.
	 */
	private static void run(final Trunk trunk)
	{
		final Thread sender = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			running = false;
			try {
				// Gives the loop up to Bundle.TIMEOUT_IN_MILLIS to see the flag on its own. Only
				// then is the sender interrupted, and the hook waits for it without limit, so
				// shutdown never overlaps a send.
				sender.join(Bundle.TIMEOUT_IN_MILLIS);
				sender.interrupt();
				sender.join();
			} catch (InterruptedException e) {
				// Shut down all the same
			}
			trunk.shutdown(new BareFlimsy());
		}));
		while (running) {
			try {
				trunk.send(new BareFlimsy());
			} catch (ClacksException e) {
				// A send cut short by shutdown is not logged. The loop then ends because running
				// is false.
				if (running) {
					logger.error("Send failed", e);
				}
			}
		}
	}
}
