package example;

import redis.clients.jedis.PermitJedis;
import redis.clients.jedis.TimeoutJedis;

/** Counts the words given as arguments in the local Redis and prints the counts the server kept. */
public class Example {
    public static void main(String[] args) {
        String[] words = args.length > 0 ? args : new String[] {"red", "green", "red", "blue", "red"};
        TimeoutJedis writer = new TimeoutJedis("localhost", 1000);
        PermitJedis reader = new PermitJedis("localhost", 6379, 1000);
        writer.del("example:counts", "example:words");
        for (String word : words) {
            writer.hincrBy("example:counts", word, 1);
            writer.sadd("example:words", word);
        }
        for (String word : writer.smembers("example:words")) {
            System.out.println(word + ": " + reader.hget("example:counts", word));
        }
        writer.close();
        reader.close();
        // The shared worker pool keeps its idle threads for a minute; end the run now.
        System.exit(0);
    }
}
