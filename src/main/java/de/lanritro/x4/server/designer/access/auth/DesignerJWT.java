/*
 * Issues and checks HMAC-SHA256 tokens signed with the server secret from SecretProvider. Each
 * token carries the login as subject plus folder and user-name claims. A token created here
 * verifies here as long as the secret is unchanged and the token has not expired.
 */
package de.lanritro.x4.server.designer.access.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import de.lanritro.Copyright;
import de.lanritro.x4.server.auth.SecretProvider;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

/**
 * Authentification based on json web tokens.
 * 
 * Creates and verifies the signed tokens that carry the login name, folder and user name.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class DesignerJWT
{
    //  ~ static variables *****************************************************************************************************************************************************************************

    private static final String FOLDER = "dir";

    private static final String USER_NAME = "x4UserName";

    /**
     * Expiry is one year after now in UTC; the folder goes into the claim "dir".
     */
    public String createJWT(String loginName, String folder, String userName)
    {
        Algorithm algorithm  = Algorithm.HMAC256(SecretProvider.INSTANCE.getServerSecret());

        return JWT.create() //
                .withSubject(loginName) //
                .withExpiresAt(Date.from(ZonedDateTime.now(ZoneId.of("UTC")).plusYears(1).toInstant())) //
                .withClaim(FOLDER, folder) //
                .withClaim(USER_NAME, userName) //
                .sign(algorithm);
    }

    public Optional<DesignerAuthentication> verifyJWT(String token)
    {
        try
        {
            final Algorithm algorithm = Algorithm.HMAC256(SecretProvider.INSTANCE.getServerSecret());
            JWTVerifier verifier = JWT.require(algorithm).build();
            // Throws on a bad signature, an expired token or malformed input; claims are read only
            // after this passes.
            DecodedJWT jwt = verifier.verify(token);
            // The expiry instant is converted to a LocalDateTime read at UTC.
            return Optional.of(new DesignerAuthentication(LocalDateTime.ofInstant(jwt.getExpiresAt().toInstant(), ZoneId.of("UTC")), jwt.getSubject(), jwt.getClaim(FOLDER).asString(), jwt.getClaim(USER_NAME).asString()));
        }
        catch (JWTVerificationException | IllegalArgumentException ave)
        {
            // All verification failures collapse into empty, so callers cannot tell why a token
            // was refused.
            return Optional.empty();
        }
    }
}
