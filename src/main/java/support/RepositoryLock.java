package support;

/**
 * The object that WalkRepository.getInstance locks on while it makes the one repository.
 */
public final class RepositoryLock {

    public RepositoryLock(int kind) {
    }
}
