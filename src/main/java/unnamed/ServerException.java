package unnamed;

public final class ServerException extends Exception {
}
